/*
 * Adds English person prefixes through the stopwords endpoint and checks that pair match and
 * name_score then ignore them. It also checks that deleting one word takes effect at once and
 * survives refresh, and that a bad language code or entity type is rejected. Each step relies on
 * the word list left by the step before.
 */
package com.dorrolia.rni.es.plugin;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The stopwords endpoints and their effect on matching. The master record of the stopwords index outlives the
 * index for the node's life, so all of it is one test.
 */
public class StopwordsIT extends DynamicConfigurationIntegTestCase {

    /**
     * The JSON is built by concatenation, so the names must not contain quotes.
     */
    private double pairScore(String name1, String name2) throws Exception {
        return ((Number) json("POST", "/rni_plugin/_pair_match", "{\"dataPair\":{\"data1\":\"" + name1 + "\",\"data2\":\""
                + name2 + "\"}}").get("score")).doubleValue();
    }

    @SuppressWarnings("unchecked")
    public void testStopwordsChangeMatching() throws Exception {
        // "Dr" is already a prefix and is ignored; "Mr" is not yet, so that pair scores below 1.0.
        assertEquals(1.0, pairScore("Dr John Smith", "John Smith"), 0.0);
        double withTitle = pairScore("Mr John Smith", "John Smith");
        assertTrue(withTitle < 1.0);

        // The words are posted as "en" with entity type "person" but are read back from
        // prefixes_eng_PERSON, so the code and type come back normalized.
        assertEquals(Boolean.TRUE, json("POST", "/rni_plugin/_stopwords", "{\"lang\":\"en\",\"stopword_type\":\"prefixes\","
                + "\"entity_type\":\"person\",\"stopwords\":[\"mr\",\"mrs\"]}").get("acknowledged"));
        List<String> words = jsonList("GET", "/rni_plugin/_stopwords/prefixes_eng_PERSON").stream()
                .map(w -> (String) ((Map<String, Object>) w).get("stopword")).sorted().collect(Collectors.toList());
        // mr and mrs join dr, prof and sir. Sorting makes the check independent of the answer's
        // order.
        assertEquals(List.of("dr", "mr", "mrs", "prof", "sir"), words);
        assertEquals(1.0, pairScore("Mr John Smith", "John Smith"), 0.0);
        call("PUT", "/people", "{\"mappings\":{\"properties\":{\"name\":{\"type\":\"rni_name\"}}}}");
        indexDocs("people", "{\"name\":\"John Smith\"}");
        // Search scores get a 1e-6 tolerance, while pair match scores are compared exactly.
        assertEquals(1.0, scores(json("POST", "/people/_search", "{\"query\":{\"function_score\":{\"name_score\":"
                + "{\"field\":\"name\",\"query_name\":\"Mr John Smith\"},\"boost_mode\":\"replace\"}}}")).get("1"), 1e-6);

        // The word to delete is the last path segment; mrs stays in the list.
        assertEquals(Boolean.TRUE, json("DELETE", "/rni_plugin/_stopwords/prefixes_eng_PERSON/mr", null).get("acknowledged"));
        assertEquals(withTitle, pairScore("Mr John Smith", "John Smith"), 0.0);
        // Refresh must keep the stored list, so "Mrs" is still ignored afterwards.
        assertEquals(Boolean.TRUE, json("POST", "/rni_plugin/_stopwords/_refresh", null).get("acknowledged"));
        assertEquals(1.0, pairScore("Mrs John Smith", "John Smith"), 0.0);

        assertTrue(answer("POST", "/rni_plugin/_stopwords", "{\"lang\":\"xx1\",\"stopword_type\":\"prefixes\","
                + "\"stopwords\":[\"mr\"]}").get("Message").toString().contains("Invalid ISO639 language code"));
        assertTrue(answer("POST", "/rni_plugin/_stopwords", "{\"lang\":\"eng\",\"stopword_type\":\"prefixes\","
                + "\"entity_type\":\"ALIEN\",\"stopwords\":[\"mr\"]}").get("Message").toString().contains("ALIEN"));
    }
}
