/*
 * Checks that a universe created through the endpoint changes the score of pair match, name_score
 * and doc_score requests that name it, leaves requests without a universe at the standard score,
 * and stops having an effect once it is deleted.
 */
package com.dorrolia.rni.es.plugin;

import java.util.Map;

/**
 * A universe made with the parameter universe endpoints changes scores where it is named.
 */
public class ParameterUniverseScoringIT extends DynamicConfigurationIntegTestCase {
    /**
     * The body is left unclosed so that pairScore can append the optional parameterUniverse before
     * the final brace.
     */
    private static final String PAIR = "{\"dataPair\":{\"data1\":\"John Smith\",\"data2\":\"Jon Smyth\"}";

    private double pairScore(String universe) throws Exception {
        return ((Number) json("POST", "/rni_plugin/_pair_match", PAIR
                + (universe == null ? "" : ",\"parameterUniverse\":\"" + universe + "\"") + "}").get("score")).doubleValue();
    }

    public void testUniverseChangesScoresUntilDeleted() throws Exception {
        // This is the baseline score, taken before any universe exists.
        double standard = pairScore(null);
        assertEquals(Boolean.TRUE, json("POST", "/rni_plugin/_parameter_universe",
                "{\"name\":\"strict/any\",\"tokenSimilarityThreshold\":\"0.95\"}").get("acknowledged"));
        // assertBusy retries until the new universe shows in scores. A 0.95 token threshold must
        // bring John Smith against Jon Smyth down to 0.
        assertBusy(() -> assertEquals(0.0, pairScore("strict"), 0.0));
        assertEquals(standard, pairScore(null), 0.0);

        call("PUT", "/people", "{\"mappings\":{\"properties\":{\"name\":{\"type\":\"rni_name\"}}}}");
        indexDocs("people", "{\"name\":\"Jon Smyth\"}");
        Map<String, Double> scores = scores(json("POST", "/people/_search", "{\"query\":{\"function_score\":{\"name_score\":"
                + "{\"field\":\"name\",\"query_name\":\"John Smith\",\"universe\":\"strict\"},\"boost_mode\":\"replace\"}}}"));
        // boost_mode replace makes the hit's score the function's score alone, so the universe's
        // 0.0 shows directly.
        assertEquals(0.0, scores.get("1"), 0.0);
        scores = scores(json("POST", "/people/_search", "{\"query\":{\"function_score\":{\"doc_score\":{\"universe\":\"strict\","
                + "\"fields\":{\"name\":{\"query_value\":\"John Smith\"}}},\"boost_mode\":\"replace\"}}}"));
        assertEquals(0.0, scores.get("1"), 0.0);

        assertEquals(Boolean.TRUE, json("DELETE", "/rni_plugin/_parameter_universe/strict", null).get("acknowledged"));
        // After the delete, naming strict must again give the standard score; this is retried too.
        assertBusy(() -> assertEquals(standard, pairScore("strict"), 0.0));
    }
}
