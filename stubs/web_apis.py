#!/usr/bin/env python3
"""Stand-in for the three web APIs that Blanket's data sources read, for runs and tests here.

It is not those services: it answers from a small corpus of its own, computing each answer from
that corpus and the request's parameters, with only the fields that Wikipedia.java, Walmart.java
and Times.java read. It runs as the JVM's HTTP proxy, so requests arrive with their full URL and
the API is picked by host and path:

    python3 stubs/web_apis.py PORT     (PORT 0 takes a free port; the port is the first line out)
    java -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT -jar target/blanket.jar ...
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

# Wikipedia: page id, title, text, categories
ARTICLES = [
    (1001, "Blanket", "A blanket is a piece of soft cloth, often of wool, large enough to cover the body.",
     ["Bedding", "Textiles", "Articles with short description", "Home furnishings"]),
    (1002, "Wool", "Wool is the textile fibre obtained from sheep and other mammals.",
     ["Animal fibers", "Textiles", "All articles with unsourced statements"]),
    (1003, "Quilt", "A quilt is a multi-layered textile sewn from layers of fabric and batting.",
     ["Bedding", "Quilting", "Textile arts"]),
    (1004, "Sheep", "Sheep are ruminant mammals kept as livestock for their wool, meat and milk.",
     ["Livestock", "Sheep", "Domesticated animals"]),
    (1005, "Loom", "A loom is a device used to weave cloth and tapestry.",
     ["Weaving equipment", "Textile machinery", "Wikipedia articles needing clarification"]),
]
# categories per response: fewer than a search's hits carry, so answers continue with clcontinue
CATEGORIES_PER_RESPONSE = 3

# product search: the items as the search answers them
PRODUCTS = [
    {"id": "501", "title": "Fleece Throw Blanket", "url": "http://shop.example/ip/501",
     "images": [{"url": "http://shop.example/img/501.jpg"}], "prices": {"current": {"amount": "12.97"}},
     "properties": {"categories_string": "Home/Bedding/Blankets & Throws", "pcs_actual_color": "Gray",
                    "pcs_material_text": ["Polyester", "Fleece"], "pcs_size_raw_unit": "in",
                    "brand": "Mainstays"}},
    {"id": "502", "title": "Wool Camp Blanket", "url": "http://shop.example/ip/502",
     "images": [{"url": "http://shop.example/img/502.jpg"}, {"url": "http://shop.example/img/502b.jpg"}],
     "prices": {"current": {"amount": "34.50"}},
     "properties": {"categories_string": "Sports & Outdoors/Camping", "pcs_actual_color": "Red",
                    "pcs_material_text": ["Wool"], "pcs_fill_weight_raw": "3"}},
    {"id": "503", "title": "Cotton Quilt Set", "url": "http://shop.example/ip/503", "images": [],
     "prices": {"current": {"amount": "59.00"}},
     "properties": {"categories_string": "Home/Bedding/Quilts", "pcs_actual_color": "White"}},
]

# most viewed: title and keywords, in the feed's order
STORIES = [
    ("Storm Brings Snow to the Coast", "Snow; Weather;Storms"),
    ("City Council Passes Budget", "Budgets; Local Government"),
    ("A Guide to Winter Bedding", "Bedding; Home;Winter; Bedding"),
    ("Election Turnout Hits Record", "Elections; Voting;Elections"),
    ("New Museum Opens Downtown", "Museums; Art"),
    ("Wool Prices Climb", "Wool; Agriculture;Prices"),
    ("Farmers Face Dry Summer", "Agriculture; Drought;Weather"),
    ("Team Wins Championship", "Sports; Championships"),
    ("Review: A Quiet Novel", "Books; Reviews"),
    ("How to Sleep Better", "Sleep; Health;Bedding"),
    ("Rail Line Reopens", "Railroads; Transportation"),
    ("Recipes for Cold Nights", "Cooking; Winter"),
]
STORIES_PER_PAGE = 5


def wikipedia_hits(query, limit):
    query = query.lower()
    hits = [a for a in ARTICLES if query in (a[1] + " " + a[2]).lower()]
    return hits[:int(limit)]


def wikipedia(p):
    if p.get("list") == "search":
        hits = wikipedia_hits(p.get("srsearch", ""), p.get("srlimit", 10))
        return {"query": {"search": [{"title": title, "snippet": text} for _, title, text, _ in hits]}}
    hits = wikipedia_hits(p.get("gsrsearch", ""), p.get("gsrlimit", 10))
    pages = {str(pageid): {"pageid": pageid, "title": title,
                           "fullurl": "https://en.wikipedia.org/wiki/" + title.replace(" ", "_")}
             for pageid, title, _, _ in hits}
    pairs = [(str(a[0]), cat) for a in hits for cat in a[3]]
    # clcontinue is "pageid|position": where, among all the hits' categories, to resume
    start = int(p.get("clcontinue", "0|0").split("|")[1])
    end = start + CATEGORIES_PER_RESPONSE
    for pageid, cat in pairs[start:end]:
        pages[pageid].setdefault("categories", []).append({"title": "Category:" + cat})
    answer = {"query": {"pages": pages}}
    if end < len(pairs):
        answer["continue"] = {"clcontinue": pairs[end][0] + "|" + str(end), "continue": "||"}
    return answer


def product_search(p):
    query = p.get("query", "").lower()
    items = [item for item in PRODUCTS
             if query in (item["title"] + " " + item["properties"]["categories_string"]).lower()]
    return {"response": {"items": items[:int(p.get("rows", 10))]}}


def story(i):
    title, keywords = STORIES[i]
    slug = title.lower().replace(":", "").replace(" ", "-")
    media = []
    if i % 2 == 0:
        media.append({"type": "image", "subtype": "photo", "media-metadata": [
            {"format": "Standard Thumbnail", "url": "http://news.example/thumb/" + slug + ".jpg"},
            {"format": "Normal", "url": "http://news.example/normal/" + slug + ".jpg"}]})
    return {"title": title, "url": "http://news.example/" + slug + ".html",
            "abstract": title + ", and what comes next.", "adx_keywords": keywords, "media": media}


def most_viewed(p):
    offset = int(p.get("offset", 0))
    end = min(offset + STORIES_PER_PAGE, len(STORIES))
    return {"status": "OK", "num_results": len(STORIES), "results": [story(i) for i in range(offset, end)]}


APIS = {
    ("en.wikipedia.org", "/w/api.php"): wikipedia,
    ("preview.search.example", "/search"): product_search,
    ("api.nytimes.com", "/svc/mostpopular/v2/mostviewed/all-sections/1.json"): most_viewed,
}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        api = APIS.get((url.hostname, url.path))
        if api is None:
            self.send_error(404)
            return
        params = {key: values[-1] for key, values in parse_qs(url.query).items()}
        body = json.dumps(api(params)).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("localhost", int(sys.argv[1])), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
