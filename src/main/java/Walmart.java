/*
 * Runs one search with the -query option against a product search service and turns each returned
 * item into property blocks and, when print is on, a display row. getRawInfo fetches and parses
 * the reply, then for each item calls getImage and getPrice for the row and getBlocks for its
 * labelled properties. Output goes into basicInfo, entityBlocksRaw and nEntities. A missing query,
 * a non-positive row count, or an empty or unparseable reply returns without filling them.
 */
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Walmart extends App {
    /**
     * Uses only the first image's url; null when images is missing or empty.
     */
    private static String getImage(final JSONObject entity) {
        JSONArray images = (JSONArray) entity.get("images");
        if (images == null || images.size() == 0)
            return null;

        JSONObject image = (JSONObject) images.get(0);
        return (String) image.get("url");
    }

    /**
     * Follows prices, then current, then amount, returning null as soon as a level is missing.
     */
    private static String getPrice(final JSONObject entity) {
        JSONObject prices = (JSONObject) entity.get("prices");
        if (prices == null)
            return null;

        JSONObject current = (JSONObject) prices.get("current");
        if (current == null)
            return null;

        return (String) current.get("amount");
    }

    /**
     * Begins with the entity prefix and adds one "Label: value" entry per kept property value;
     * with no properties only the prefix comes back.
     */
    private static List<String> getBlocks(final int i, final JSONObject entity) {
        List<String> blocks = new ArrayList<>(1);
        blocks.add(Interaction.attachEntityPrefix(i));

        JSONObject props = (JSONObject) entity.get("properties");
        if (props == null || props.isEmpty())
            return blocks;

        // Sizes the set from every property value, one per array element or one per scalar,
        // including keys that are skipped later.
        int total = 0;
        for (Object v : props.values())
            total += (v instanceof JSONArray) ? ((JSONArray) v).size() : 1;

        Set<String> cleans = new HashSet<>(total * 2);

        for (Object e : props.entrySet()) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, Object> p = (Map.Entry<String, Object>) e;

            String k = p.getKey();
            // Only categories_string and keys starting with pcs_ are used, and pcs_ keys ending in
            // _raw_unit or _raw_data are dropped.
            if (k.equals("categories_string"))
                k = "Category: ";
            else if (k.startsWith("pcs_")) {
                if (k.equals("pcs_actual_color"))
                    k = "Color: ";
                else if (k.endsWith("_raw_unit") || k.endsWith("_raw_data"))
                    continue;
                else {
                    // A _text, _txt, _kstem or _raw ending is cut at the last underscore before
                    // the label is built, so pcs_item_weight_raw becomes pcs_item_weight and then
                    // "Item weight: ".
                    if (k.endsWith("_text") || k.endsWith("_txt") ||
                            k.endsWith("_kstem") || k.endsWith("_raw"))
                        k = k.substring(0, k.lastIndexOf('_'));
                    // drop the "pcs_" prefix and turn the rest into a readable label
                    k = k.substring(4, 5).toUpperCase() + k.substring(5).replace('_', ' ') + ": ";
                }
            } else
                continue;

            // A string value adds one entry and an array adds one per element; values of other
            // types add nothing.
            Object v = p.getValue();
            if (v instanceof String)
                cleans.add(k + v);
            else if (v instanceof JSONArray) {
                for (Object val : (JSONArray) v)
                    cleans.add(k + (String) val);
            }
        }

        blocks.addAll(cleans);
        Collections.sort(blocks);

        return blocks;
    }

    @Override
    protected void getRawInfo() throws IOException {
        super.getRawInfo();

        String query = blanket.getOption("-query");
        if (query == null)
            return;

        String rowsStr = blanket.getOption("-rows");
        int rows;
        // A missing -rows means 200 and larger values are capped at 200, while zero or less
        // returns.
        if (rowsStr == null || (rows = Integer.parseInt(rowsStr)) > 200)
            rows = 200;
        else if (rows <= 0)
            return;

        String content = crawl("http://preview.search.example/search?" +
            "query=" + URLEncoder.encode(query, "UTF-8") + "&" +
            "rows=" + Integer.toString(rows) + "&" + 
            "switches=search_item_field_pattern_based_deletion:off&" + 
            "response_group=large");
        JSONObject response = (JSONObject) JSONValue.parse(content);
        JSONObject result = null;
        JSONArray entities = null;

        // rows is reset to the number of items actually returned, which can be below the number
        // requested.
        if (response == null ||
                (result = (JSONObject) response.get("response")) == null ||
                (entities = (JSONArray) result.get("items")) == null ||
                (rows = entities.size()) == 0)
            return;

        nEntities = rows;

        if (print) {
            basicInfo = new ArrayList<>(nEntities);
        }
        entityBlocksRaw = new ArrayList<>(nEntities);

        for (int i = 0; i < nEntities; ++i) {
            JSONObject entity = (JSONObject) entities.get(i);
            if (print) {
                // Row layout: id, title, url, image url, current price.
                List<String> part = new ArrayList<>(5);
                part.add((String) entity.get("id"));
                part.add((String) entity.get("title"));
                part.add((String) entity.get("url"));
                part.add(getImage(entity));
                part.add(getPrice(entity));
                basicInfo.add(part);
            }
            entityBlocksRaw.add(getBlocks(i, entity));
        }
    }

    public Walmart(final Blanket blanket) {
        super(blanket);
    }
}
