/*
 * Integration tests for the _pair_match endpoint. Two values are posted as a data pair, with an
 * optional type and optional per-request parameters. The response's score and detail lists are
 * checked for names, dates, addresses and plain field types. Malformed bodies and unknown
 * parameters are checked for their error statuses.
 */
package com.dorrolia.rni.es.plugin;

import com.dorrolia.rni.es.RNIIntegTestCase;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PairMatchIT extends RNIIntegTestCase {

    @SuppressWarnings("unchecked")
    public void testNamePairWithoutType() throws Exception {
        // No type is given, so the pair is scored as names; data2 may be an object with a
        // language.
        Map<String, Object> result = json("POST", "/rni_plugin/_pair_match",
                "{\"dataPair\":{\"data1\":\"John Smith\",\"data2\":{\"data\":\"Jon Smyth\",\"language\":\"eng\"}}}");
        double score = ((Number) result.get("score")).doubleValue();
        assertTrue(score > 0.8 && score < 1.0);
        // "John Smith" has two tokens on the left side.
        assertEquals(2, ((List<Object>) result.get("leftTokens")).size());
        assertEquals(2, ((List<Object>) result.get("finalTuples")).size());
        Map<String, Object> span = (Map<String, Object>) ((List<Map<String, Object>>) result.get("spanMatches")).get(0).get("leftSpan");
        assertEquals(4, span.get("length"));
    }

    public void testNamePairTypedAndMalformed() throws Exception {
        Map<String, Object> result = json("POST", "/rni_plugin/_pair_match?type=rni_name",
                "{\"dataPair\":{\"data1\":\"Smith|John\",\"data2\":\"John Smith\"}}");
        assertEquals(1.0, ((Number) result.get("score")).doubleValue(), 1e-9);
        // A truncated body and a body without dataPair are both expected to fail with status 400.
        assertEquals(400, failure("POST", "/rni_plugin/_pair_match?type=rni_name", "{\"dataPair\":{\"data1\":\"John\""));
        assertEquals(400, failure("POST", "/rni_plugin/_pair_match?type=rni_name", "{\"other\":1}"));
    }

    public void testPairTypeUnderTurkishLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // The internal cluster runs in this JVM, so the default locale also reaches the node. The
        // Turkish locale changes the case mapping of 'i', which appears in "rni_name", and the
        // type must still be recognized.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(1.0, plainScore("rni_name", "\"John Smith\"", "\"John Smith\""), 1e-9);
        } finally {
            // Restored in finally, so that later tests do not run under the Turkish locale.
            Locale.setDefault(locale);
        }
    }

    @SuppressWarnings("unchecked")
    public void testDateAndAddressPairs() throws Exception {
        Map<String, Object> result = json("POST", "/rni_plugin/_pair_match?type=rni_date",
                "{\"dataPair\":{\"data1\":\"1970-01-02\",\"data2\":{\"data\":\"01/02/1970\",\"format\":\"dd/MM/yyyy\"}}}");
        // data2 read as dd/MM/yyyy is 1 February 1970, the day and month swap of data1, so the
        // score equals the swap penalty factor of 0.8.
        assertEquals(0.8, ((Number) result.get("score")).doubleValue(), 1e-9);
        assertEquals(0.8, ((Number) result.get("swapPenaltyFactor")).doubleValue(), 1e-9);
        result = json("POST", "/rni_plugin/_pair_match?type=date",
                "{\"dataPair\":{\"data1\":\"1970-01-02\",\"data2\":\"1971-01-02\"}}");
        assertEquals(0.75, ((Number) result.get("score")).doubleValue(), 1e-9);
        result = json("POST", "/rni_plugin/_pair_match?type=rni_address",
                "{\"dataPair\":{\"data1\":\"600 Main St, Boston, MA 02110\",\"data2\":{\"houseNumber\":\"600\",\"road\":\"Main St\"}}}");
        assertEquals(1.0, ((Number) result.get("score")).doubleValue(), 1e-9);
        // The structured side gives two fields, and two field pair results are expected.
        assertEquals(2, ((List<Object>) result.get("addressFieldPairResults")).size());
    }

    private double plainScore(String type, String data1, String data2) throws Exception {
        return ((Number) json("POST", "/rni_plugin/_pair_match?type=" + type,
                "{\"dataPair\":{\"data1\":" + data1 + ",\"data2\":" + data2 + "}}").get("score")).doubleValue();
    }

    public void testPlainTypePairs() throws Exception {
        // "ACME Corporation" has 16 characters and is 7 longer than "ACME Corp", and the expected
        // score is 1 - 7/16 = 0.5625.
        assertEquals(1 - 7.0 / 16, plainScore("keyword", "\"ACME Corp\"", "\"ACME Corporation\""), 1e-9);
        // Numbers given as JSON strings score the same as numbers, and integer and long agree.
        assertEquals(plainScore("integer", "40", "42"), plainScore("long", "\"40\"", "\"42\""), 1e-9);
        assertTrue(plainScore("integer", "40", "42") < plainScore("integer", "40", "41"));
        assertEquals(1.0, plainScore("double", "4.5", "4.5"), 1e-9);
        // The string "false" is read as a boolean and differs from true.
        assertEquals(0.0, plainScore("boolean", "true", "\"false\""), 1e-9);
        assertEquals(1.0, plainScore("boolean", "false", "false"), 1e-9);
        // A geo point given as an object and one given as a "lat,lon" string can be paired.
        assertTrue(plainScore("geo_point", "{\"lat\":40.7,\"lon\":-74.0}", "\"40.71,-74.01\"") > 0.5);
    }

    public void testRequestParametersScoreThePair() throws Exception {
        String pair = "{\"dataPair\":{\"data1\":\"John Smith\",\"data2\":\"Jon Smyth\"}";
        double standard = ((Number) json("POST", "/rni_plugin/_pair_match", pair + "}").get("score")).doubleValue();
        double strict = ((Number) json("POST", "/rni_plugin/_pair_match",
                pair + ",\"parameters\":{\"any.tokenSimilarityThreshold\":\"0.95\"}}").get("score")).doubleValue();
        assertTrue(standard > 0.8);
        // Raising any.tokenSimilarityThreshold to 0.95 for this request alone drops the pair's
        // score to zero.
        assertEquals(0.0, strict, 0.0);
        // An unknown parameter name is expected to fail with status 500.
        assertEquals(500, failure("POST", "/rni_plugin/_pair_match", pair + ",\"parameters\":{\"any.nope\":\"1\"}}"));
    }
}
