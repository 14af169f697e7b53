/*
 * Adds a Bob/Robert token override and checks that the pair score follows the override as it is
 * updated and returns to standard once the override is deleted. It also checks lookup, refusals
 * and profile names of the form tokens_lang1_lang2_TYPE, with ALL when no entity type is given.
 * The steps share the profile's content and must keep their order.
 */
package com.dorrolia.rni.es.plugin;

import java.util.Map;

/**
 * The token override endpoints and their effect on matching. The master record of the overrides index outlives
 * the index for the node's life, so all of it is one test.
 */
public class TokenOverridesIT extends DynamicConfigurationIntegTestCase {
    /**
     * The profile name joins lang1, lang2 and the entity type of the overrides posted below.
     */
    private static final String PROFILE = "/rni_plugin/_overrides/tokens_eng_eng_PERSON";

    private double pairScore() throws Exception {
        return ((Number) json("POST", "/rni_plugin/_pair_match",
                "{\"dataPair\":{\"data1\":\"Bob Smith\",\"data2\":\"Robert Smith\"}}").get("score")).doubleValue();
    }

    private void assertAcknowledged(String method, String path, String body) throws Exception {
        Map<String, Object> answer = answer(method, path, body);
        assertEquals(answer.toString(), Boolean.TRUE, answer.get("acknowledged"));
    }

    public void testOverridesChangeMatching() throws Exception {
        double standard = pairScore();
        // Without an override, Bob and Robert do not fully match.
        assertTrue(standard < 1.0);
        assertAcknowledged("POST", "/rni_plugin/_overrides", "{\"lang1\":\"eng\",\"lang2\":\"eng\",\"entity_type\":\"PERSON\","
                + "\"token_pairs\":[{\"token1\":\"Bob\",\"token2\":\"Robert\",\"score\":1.0}]}");
        assertEquals(1.0, pairScore(), 0.0);
        // One pair has been added, yet the profile lists three lines. After the delete two remain,
        // which other steps check.
        assertEquals(3, jsonList("GET", PROFILE).size());
        // Tokens are stored lower-cased, as one tab-separated line of token1, token2 and score.
        assertEquals("bob\trobert\t1.0", json("GET", PROFILE + "?token1=bob&token2=robert", null).get("line"));

        assertAcknowledged("POST", "/rni_plugin/_overrides/_update", "{\"lang1\":\"eng\",\"lang2\":\"eng\",\"entity_type\":\"PERSON\","
                + "\"token1\":\"Bob\",\"token2\":\"Robert\",\"score\":0.8}");
        // The expected scores equal the mean of the override and 1.0 for Smith: (0.8 + 1.0) / 2 =
        // 0.9, and (0.75 + 1.0) / 2 = 0.875 on the next update.
        assertEquals(0.9, pairScore(), 1e-6);
        // The query form of the update names the tokens lower-cased, as they are stored.
        assertAcknowledged("POST", PROFILE + "/_update?token1=bob&token2=robert&score=0.75", null);
        assertEquals(0.875, pairScore(), 1e-6);
        // The pair to delete is "token1 token2" in one path segment, with the space encoded as
        // %20.
        assertAcknowledged("DELETE", PROFILE + "/bob%20robert", null);
        assertEquals(standard, pairScore(), 0.0);
        assertAcknowledged("POST", "/rni_plugin/_overrides/_refresh", null);

        assertEquals(2, jsonList("GET", PROFILE).size());
        // Reading overrides needs a profile name in the path.
        assertTrue(answer("GET", "/rni_plugin/_overrides", null).get("Message").toString().contains("Missing profile name"));
        // This update, with score 7, is answered with acknowledged false rather than an error
        // message.
        assertTrue(answer("POST", "/rni_plugin/_overrides/_update", "{\"lang1\":\"eng\",\"lang2\":\"eng\",\"token1\":\"Bob\","
                + "\"token2\":\"Robert\",\"score\":7}").get("acknowledged").equals(Boolean.FALSE));

        // overrides for every entity type are in the profile named ALL
        assertAcknowledged("POST", "/rni_plugin/_overrides", "{\"lang1\":\"eng\",\"lang2\":\"eng\","
                + "\"token_pairs\":[{\"token1\":\"Bill\",\"token2\":\"William\",\"score\":1.0}]}");
        assertEquals("bill\twilliam\t1.0",
                json("GET", "/rni_plugin/_overrides/tokens_eng_eng_ALL?token1=bill&token2=william", null).get("line"));
    }
}
