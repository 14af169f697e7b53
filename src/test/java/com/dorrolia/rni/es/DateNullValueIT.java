/*
 * Runs the node with allowNullValue switched on in its parameters file. A document holding NULL
 * beside a real date is matched on the real date, and one holding only NULL scores exactly zero.
 */
package com.dorrolia.rni.es;

import java.io.IOException;
import java.util.Map;

import org.junit.BeforeClass;

/**
 * Dates with 'allowNullValue': a NULL date is stored, and scores zero.
 */
public class DateNullValueIT extends RNIIntegTestCase {

    /**
     * Must run before the suite's node starts, so that the node reads the rewritten parameters.
     */
    @BeforeClass
    public static void allowNullValue() throws IOException {
        useParameter("allowNullValue=true");
    }

    public void testNullDateDoesNotHideTheOtherDates() throws Exception {
        call("PUT", "/dates", "{\"mappings\":{\"properties\":{\"dob\":{\"type\":\"rni_date\"}}}}");
        indexDocs("dates", "{\"dob\":[\"NULL\",\"1970-01-02\"]}", "{\"dob\":\"NULL\"}");
        Map<String, Double> scores = scores(json("POST", "/dates/_search", "{\"query\":{\"function_score\":{\"date_score\":"
                + "{\"field\":\"dob\",\"query_date\":\"1970-01-02\"},\"boost_mode\":\"replace\"}}}"));
        assertEquals(1.0, scores.get("1"), 1e-6);
        assertEquals(0.0, scores.get("2"), 0.0);
    }
}
