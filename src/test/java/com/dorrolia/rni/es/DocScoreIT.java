/*
 * Integration tests for the doc_score function. Several fields of a document, of both rni and
 * plain types, are scored against query values or through nested function_score entries, and are
 * combined into one score by their weights.
 */
package com.dorrolia.rni.es;

import java.util.Map;

public class DocScoreIT extends RNIIntegTestCase {

    private void docs() throws Exception {
        call("PUT", "/docs", "{\"mappings\":{\"properties\":{\"name\":{\"type\":\"rni_name\"},\"dob\":{\"type\":\"rni_date\"},"
                + "\"country\":{\"type\":\"keyword\"},\"age\":{\"type\":\"integer\"},\"active\":{\"type\":\"boolean\"},"
                + "\"loc\":{\"type\":\"geo_point\"},\"popularity\":{\"type\":\"integer\"}}}}");
        // Doc 3 has no dob, active or loc, so it exercises missing fields.
        indexDocs("docs",
                "{\"name\":\"John Smith\",\"dob\":\"1970-01-02\",\"country\":\"US\",\"age\":50,\"active\":true,"
                        + "\"loc\":\"40.7,-74.0\",\"popularity\":10}",
                "{\"name\":\"Jon Smythe\",\"dob\":\"1970-02-01\",\"country\":\"UK\",\"age\":52,\"active\":false,"
                        + "\"loc\":\"51.5,-0.1\",\"popularity\":100}",
                "{\"name\":\"Maria Garcia\",\"country\":\"US\",\"age\":30,\"popularity\":1}");
    }

    private Map<String, Object> docScore(String fields, boolean explain) throws Exception {
        return json("POST", "/docs/_search", "{\"explain\":" + explain + ",\"query\":{\"function_score\":{\"doc_score\":"
                + "{\"fields\":" + fields + "},\"boost_mode\":\"replace\"}}}");
    }

    public void testFieldsAreWeighedFromTheirQueryValues() throws Exception {
        docs();
        // Doc 1 holds every query value, so it is expected to score 1.0 whatever the weights.
        Map<String, Double> scores = scores(docScore("{\"name\":{\"query_value\":\"John Smith\",\"weight\":0.5},"
                + "\"dob\":{\"query_value\":\"1970-01-02\",\"weight\":0.2,\"score_if_null\":0.5},"
                + "\"country\":{\"query_value\":\"US\",\"weight\":0.1},\"age\":{\"query_value\":50},"
                + "\"active\":{\"query_value\":true},\"loc\":{\"query_value\":\"40.7,-74.0\"}}", false));
        assertEquals(1.0, scores.get("1"), 1e-6);
        assertTrue(scores.toString(), scores.get("2") < scores.get("1") && scores.get("2") > scores.get("3"));
        assertTrue(scores.toString(), scores.get("3") > 0);
        Map<String, Double> weighed = scores(docScore("{\"dob\":{\"query_value\":\"1970-01-02\",\"weight\":0.2,"
                + "\"score_if_null\":0.5},\"country\":{\"query_value\":\"US\",\"weight\":0.2}}", false));
        // Doc 3 lacks dob, so dob gives its score_if_null of 0.5, and its country US matches at
        // 1.0; the weighted mean is (0.5*0.2 + 1.0*0.2) / 0.4 = 0.75.
        assertEquals((0.5 * 0.2 + 1.0 * 0.2) / 0.4, weighed.get("3"), 1e-6);
    }

    public void testFunctionEntriesOnPlainAndRniFields() throws Exception {
        docs();
        Map<String, Object> response = docScore("{\"popularity\":{\"function\":{\"function_score\":{\"field_value_factor\":"
                + "{\"field\":\"popularity\",\"modifier\":\"log1p\"}}}},\"name\":{\"function\":{\"function_score\":"
                + "{\"name_score\":{\"field\":\"name\",\"query_name\":\"John Smith\"}}}}}", true);
        Map<String, Double> scores = scores(response);
        // Doc 2 has popularity 100, so log1p gives log10(101), about 2.004; the name entry gives
        // 0.9166667 for "Jon Smythe", and the two entries are averaged.
        assertEquals((Math.log10(101) + 0.9166667) / 2, scores.get("2"), 1e-4);
        // With explain on, the explanation names the field of each entry.
        assertTrue(response.toString().contains("\"field_name\":\"name\""));
    }
}
