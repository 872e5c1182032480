/*
 * Collects up to a row limit of most-viewed articles from a JSON API, requesting page after page
 * by offset, and turns each article into a list of keyword blocks plus, when print is on, a
 * display row. getRawInfo runs the loop after super.getRawInfo(), calling getImage for each row's
 * picture and getBlocks for each article's keywords, and leaves the results in basicInfo,
 * entityBlocksRaw and nEntities.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Times extends App {
    /**
     * Picks the first media item typed image with subtype photo, then the first of its
     * media-metadata entries whose format is Normal and that has a url; null when media is absent,
     * not an array, or nothing matches.
     */
    private static String getImage(final JSONObject entity) {
        Object t = entity.get("media");
        if (t == null || !(t instanceof JSONArray))
            return null;

        for (Object o : (JSONArray) t) {
            t = (String) ((JSONObject) o).get("type");
            if (t == null || !"image".equals(t))
                continue;

            t = (String) ((JSONObject) o).get("subtype");
            if (t == null || !"photo".equals(t))
                continue;

            JSONArray meta = (JSONArray) ((JSONObject) o).get("media-metadata");
            if (meta == null)
                continue;
            for (Object oo : meta) {
                t = (String) ((JSONObject) oo).get("format");
                if (t == null || !"Normal".equals(t))
                    continue;

                t = ((JSONObject) oo).get("url");
                if (t == null)
                    continue;

                return (String) t;
            }
        }

        return null;
    }

    /**
     * Starts with the prefix for index i and adds each trimmed adx_keywords entry split on
     * semicolons, with the set removing duplicates: "a; b;a" adds a and b. The sort covers the
     * prefix too.
     */
    private static List<String> getBlocks(final int i, final JSONObject entity) {
        List<String> blocks = new ArrayList<>(1);
        blocks.add(Interaction.attachEntityPrefix(i));

        String keywords = (String) entity.get("adx_keywords");
        if (keywords != null && !keywords.isEmpty()) {
            String[] raws = keywords.split(";");
            Set<String> cleans = new HashSet<>(raws.length * 2);
            for (String k : raws)
                cleans.add(k.trim());

            blocks.addAll(cleans);
            Collections.sort(blocks);
        }

        return blocks;
    }

    @Override
    protected void getRawInfo() throws IOException {
        super.getRawInfo();

        String rowsStr = blanket.getOption("-rows");
        int rows;
        // A missing -rows means 100 and larger values are capped at 100, while zero or less
        // returns with nothing collected.
        if (rowsStr == null || (rows = Integer.parseInt(rowsStr)) > 100)
            rows = 100;
        else if (rows <= 0)
            return;

        if (print) {
            basicInfo = new ArrayList<>(rows);
        }
        entityBlocksRaw = new ArrayList<>(rows);

        JSONArray entities = null;
        int nThisTime = 0;
        int start = 0, end = 0;
        // i is the overall rank and start..end is the rank range of the current page, so i - start
        // indexes into it: a first page of 20 gives start 0 and end 20, and at i 20 the next
        // request uses offset 20.
        for (int i = 0; i < rows; ++i) {
            // fetch the next page once the current one is used up
            if (i >= end) {
                String content = crawl("http://api.nytimes.com/svc/mostpopular/v2/mostviewed/all-sections/1.json" +
                    "?offset=" + Integer.toString(end) + "&" +
                    "api-key=YOUR_API_KEY");
                JSONObject response = (JSONObject) JSONValue.parse(content);
                // An unparseable reply, missing results or an empty page stops the loop, so fewer
                // than rows articles may be kept.
                if (response == null ||
                        (entities = (JSONArray) response.get("results")) == null ||
                        (nThisTime = entities.size()) == 0)
                    break;
                start = end;
                end += nThisTime;
            }

            JSONObject entity = (JSONObject) entities.get(i - start);
            String title = (String) entity.get("title");

            if (print) {
                List<String> part = new ArrayList<>(4);
                part.add(title);
                part.add((String) entity.get("url"));
                part.add((String) entity.get("abstract"));
                part.add(getImage(entity));
                basicInfo.add(part);
            }

            entityBlocksRaw.add(getBlocks(i, entity));
        }

        // Counted from what was collected, which may be below rows.
        nEntities = entityBlocksRaw.size();
    }

    public Times(final Blanket blanket) {
        super(blanket);
    }
}
