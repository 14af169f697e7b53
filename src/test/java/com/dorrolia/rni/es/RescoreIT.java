/*
 * Integration tests for the rni_query rescorer and the rni_function_score query. Three names, each
 * in its own segment, are first found by a match on "Jon Smythe" and then rescored by a name_score
 * for "John Smith". The tests check the rescored order, the combinations of query_weight,
 * rescore_query_weight and score_mode, hits outside the window, and the
 * score_to_rescore_restriction and window_size_allowance options.
 */
package com.dorrolia.rni.es;

import java.util.List;
import java.util.Map;

public class RescoreIT extends RNIIntegTestCase {
    /**
     * The %s takes extra name_score options, each starting with a comma, or nothing.
     */
    private static final String NAME_SCORE = "{\"name_score\":{\"field\":\"name\",\"query_name\":\"John Smith\"%s}}";

    private void names() throws Exception {
        call("PUT", "/names", "{\"settings\":{\"number_of_shards\":1},\"mappings\":{\"properties\":{\"name\":{\"type\":\"rni_name\"}}}}");
        String[] names = {"John Smith", "Jon Smythe", "Smythe Jones"};
        // one segment each, the best first-pass hit (doc 2) in the first: every segment must hold back its low hits
        for (int id : new int[] {2, 3, 1}) {
            // The refresh on each PUT closes one segment per document, in the order 2, 3, 1.
            call("PUT", "/names/_doc/" + id + "?refresh=true", "{\"name\":\"" + names[id - 1] + "\"}");
        }
    }

    /** First pass: "Jon Smythe" matches doc 2 best, then 3 and 1. */
    private Map<String, Object> rescore(int window, String rescoreQuery, String weights) throws Exception {
        return json("POST", "/names/_search", "{\"query\":{\"match\":{\"name\":\"Jon Smythe\"}},\"rescore\":{"
                + "\"window_size\":" + window + ",\"rni_query\":{\"rescore_query\":" + rescoreQuery + weights + "}}}");
    }

    public void testRniQueryReordersTheWindow() throws Exception {
        names();
        String functionScore = "{\"function_score\":" + String.format(NAME_SCORE, "") + "}";
        Map<String, Object> response = rescore(10, functionScore, "");
        // Doc 1, last in the first pass, holds "John Smith" exactly and moves to the top with a
        // score of 1.0.
        assertEquals("1", ids(response).get(0));
        assertEquals(1.0, scores(response).get("1"), 1e-6);
        Map<String, Double> firstPass = scores(json("POST", "/names/_search", "{\"query\":{\"match\":{\"name\":\"Jon Smythe\"}}}"));
        Map<String, Double> total = scores(rescore(10, functionScore,
                ",\"query_weight\":0.5,\"rescore_query_weight\":2.0,\"score_mode\":\"total\""));
        // In total mode the score is query_weight times the first-pass score plus
        // rescore_query_weight times the name score, here 0.5 * first + 2.0 * 1.0.
        assertEquals(0.5 * firstPass.get("1") + 2.0, total.get("1"), 1e-4);
        Map<String, Double> multiplied = scores(rescore(10, functionScore,
                ",\"query_weight\":1.0,\"score_mode\":\"multiply\""));
        // In multiply mode doc 1 gets its first-pass score times its name score of 1.0, which
        // leaves the score unchanged.
        assertEquals(firstPass.get("1"), multiplied.get("1"), 1e-4);
    }

    public void testHitsOutsideTheWindowKeepTheirOrder() throws Exception {
        names();
        List<String> firstPass = ids(json("POST", "/names/_search", "{\"query\":{\"match\":{\"name\":\"Jon Smythe\"}}}"));
        Map<String, Object> response = rescore(1, "{\"function_score\":" + String.format(NAME_SCORE, "") + "}", "");
        // With a window of 1 only the top hit is rescored, and the other hits keep their
        // first-pass places.
        assertEquals(firstPass, ids(response));
        // The third first-pass hit is expected to report a score of exactly zero.
        assertEquals(0.0, scores(response).get(firstPass.get(2)), 0.0);
    }

    public void testRniFunctionScoreAsQueryAndAsRescoreQuery() throws Exception {
        names();
        Map<String, Object> query = json("POST", "/names/_search", "{\"query\":{\"rni_function_score\":{"
                + "\"query\":{\"match\":{\"name\":\"Jon Smythe\"}},\"name_score\":{\"field\":\"name\","
                + "\"query_name\":\"John Smith\"},\"boost_mode\":\"replace\"}}}");
        // Used as the main query with boost_mode replace, the name score alone ranks doc 1 first.
        assertEquals("1", ids(query).get(0));
        Map<String, Object> all = rescore(10, "{\"rni_function_score\":" + String.format(NAME_SCORE, "") + "}", "");
        assertTrue(scores(all).get("1") > 0);
        // only the hits close to the best first-pass score are rescored
        Map<String, Object> restricted = rescore(10, "{\"rni_function_score\":"
                + String.format(NAME_SCORE, ",\"score_to_rescore_restriction\":0.9") + "}", "");
        assertEquals(0.0, scores(restricted).get("1"), 0.0);
        assertTrue(scores(restricted).get("2") > 0);
        Map<String, Object> allowance = rescore(10, "{\"rni_function_score\":"
                + String.format(NAME_SCORE, ",\"window_size_allowance\":0.3") + "}", "");
        // With a window_size_allowance of 0.3, doc 1 is again left at zero while doc 2 is
        // rescored.
        assertEquals(0.0, scores(allowance).get("1"), 0.0);
        assertTrue(scores(allowance).get("2") > 0);
    }
}
