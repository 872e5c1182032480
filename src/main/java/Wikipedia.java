/*
 * Fetches Wikipedia search hits for the -query option in two passes and turns each hit's
 * categories into blocks. getSearchInfo runs a plain search, records each title's rank in
 * titleRanks, sets nEntities and, when print is on, builds rows of title, empty url and snippet.
 * getCatInfo repeats the same search as a generator that returns categories and page urls, joins
 * pages back to ranks by title, and follows continuation until the categories are exhausted.
 * getCatInfo reads titleRanks and nEntities from getSearchInfo, so getRawInfo must call them in
 * that order.
 */
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Wikipedia extends App {
    /**
     * Search title to zero-based rank, the shared index into basicInfo and the block lists.
     */
    private Map<String, Integer> titleRanks;

    private void getSearchInfo(final String query) throws IOException {
        String rowsStr = blanket.getOption("-rows");
        int rows;
        // A missing -rows means 50 and larger values are capped at 50, while zero or less returns
        // before any request.
        if (rowsStr == null || (rows = Integer.parseInt(rowsStr)) > 50)
            rows = 50;
        else if (rows <= 0)
            return;

        String content = crawl("http://en.wikipedia.org/w/api.php?" +
            "action=query&" +
            "list=search&" +
            "srsearch=" + query + "&" +
            "srprop=snippet&" +
            "srlimit=" + Integer.toString(rows) + "&" +
            "format=json");
        JSONObject sResponse = (JSONObject) JSONValue.parse(content);
        JSONObject sResult = null;
        JSONArray sEntities = null;

        // rows becomes the number of hits actually returned.
        if (sResponse == null ||
                (sResult = (JSONObject) sResponse.get("query")) == null ||
                (sEntities = (JSONArray) sResult.get("search")) == null ||
                (rows = sEntities.size()) == 0)
            return;

        nEntities = rows;

        if (print) {
            basicInfo = new ArrayList<>(nEntities);
        }
        // Sized for all hits; if two hits share a title, the later rank is kept.
        titleRanks = new HashMap<>(nEntities * 2);

        for (int i = 0; i < nEntities; ++i) {
            JSONObject entity = (JSONObject) sEntities.get(i);
            String title = (String) entity.get("title");

            if (print) {
                List<String> part = new ArrayList<>(3);
                part.add(title);
                // Empty url slot, filled by getCatInfo from fullurl.
                part.add(null);
                part.add((String) entity.get("snippet"));
                basicInfo.add(part);
            }

            if (title != null)
                titleRanks.put(title, i);
        }
    }

    /**
     * Rejects any category whose title contains "articles" or "Articles" anywhere, keeping all
     * others.
     */
    private static boolean shouldRetain(final String cat) {
        String[] blacks = {
            "articles",
            "Articles"
        };
        for (String black : blacks)
            if (cat.contains(black))
                return false;
        return true;
    }

    private void getCatInfo(final String query) throws IOException {
        // One slot per rank, null until that page yields categories; ranks left null still get a
        // block list with only the prefix.
        List<Set<String>> entityBlockSet = new ArrayList<>(
            Collections.nCopies(nEntities, (Set<String>) null));
        String rowsStr = Integer.toString(nEntities);

        String clcontinue = null;
        String cont = null;

        // When the reply carries continue with clcontinue, the next request sends both values
        // back, and categories for a rank accumulate across requests.
        do {
            String clcontStr = "continue=";
            if (clcontinue != null)
                clcontStr += URLEncoder.encode(cont, "UTF-8") + "&" + "clcontinue="
                    + URLEncoder.encode(clcontinue, "UTF-8");

            String content = crawl("http://en.wikipedia.org/w/api.php?" +
                "action=query&" +
                "prop=categories|info&" +
                "cllimit=max&" +
                "inprop=url&" +
                "generator=search&" +
                "gsrsearch=" + query + "&" +
                "gsrlimit=" + rowsStr + "&" +
                clcontStr + "&" +
                "format=json");
            JSONObject cResponse = (JSONObject) JSONValue.parse(content);
            JSONObject cResult = null;
            JSONObject cEntities = null;

            if (cResponse == null ||
                    (cResult = (JSONObject) cResponse.get("query")) == null ||
                    (cEntities = (JSONObject) cResult.get("pages")) == null)
                break;

            for (Object o : cEntities.values()) {
                JSONObject entity = (JSONObject) o;
                String title = (String) entity.get("title");
                Integer i = null;

                // Pages are matched to ranks only by title, so a page whose title was not among
                // the first search's hits is ignored.
                if (title == null || (i = titleRanks.get(title)) == null)
                    continue;

                // The url is taken only from the first request's reply.
                if (print && clcontinue == null) {
                    basicInfo.get(i).set(1, (String) entity.get("fullurl"));
                }

                JSONArray allCats = (JSONArray) entity.get("categories");
                if (allCats == null || allCats.isEmpty())
                    continue;

                // A fresh set is built holding earlier categories so that results from later
                // requests are merged in rather than replacing them.
                Set<String> cats = null, oldCats = entityBlockSet.get(i);
                if (oldCats == null)
                    cats = new HashSet<>(allCats.size() * 2);
                else {
                    cats = new HashSet<>((oldCats.size() + allCats.size()) * 2);
                    cats.addAll(oldCats);
                }
                entityBlockSet.set(i, cats);

                for (Object q : allCats) {
                    JSONObject catObj = (JSONObject) q;
                    String cat = (String) catObj.get("title");
                    // Entries without a title, without the "Category:" prefix, or rejected by
                    // shouldRetain are skipped; substring(9) removes that nine-character prefix.
                    if (cat == null || !cat.startsWith("Category:") || !shouldRetain(cat))
                        continue; 
                    // strip the "Category:" prefix
                    cats.add(cat.substring(9));
                }
            }

            // The loop ends when the reply has no continue object or no clcontinue value.
            JSONObject cCont = (JSONObject) cResponse.get("continue");
            if (cCont == null)
                break;

            clcontinue = (String) cCont.get("clcontinue");
            cont = (String) cCont.get("continue");
        } while (clcontinue != null);

        // Final lists follow rank order: the prefix plus that rank's categories, sorted together.
        entityBlocksRaw = new ArrayList<>(nEntities);

        for (int i = 0; i < nEntities; ++i) {
            List<String> t = null;
            Set<String> cats = entityBlockSet.get(i);

            if (cats == null) {
                t = new ArrayList<>(1);
                t.add(Interaction.attachEntityPrefix(i));
            } else {
                t = new ArrayList<>(1 + cats.size());
                t.add(Interaction.attachEntityPrefix(i));
                t.addAll(cats);
                Collections.sort(t);
            }

            entityBlocksRaw.add(t);
        }
    }

    @Override
    protected void getRawInfo() throws IOException {
        super.getRawInfo();

        String query = blanket.getOption("-query");
        if (query == null)
            return;
        // Encoded once here and then inserted unchanged into both request URLs.
        query = URLEncoder.encode(query, "UTF-8");

        getSearchInfo(query);
        // Skips the category pass when the search found no hits.
        if (nEntities == 0)
            return;
        getCatInfo(query);
    }

    public Wikipedia(final Blanket blanket) {
        super(blanket);
    }
}
