/*
 * Integration tests for the rni_date field. Dates in the default form, in a mapping-level format,
 * in a per-value format and in arrays are indexed and found by term. They are then ranked by
 * date_score and scored on a stored document, and two score functions built from the same
 * arguments are checked to be equal.
 */
package com.dorrolia.rni.es;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.date.DateSpecBuilder;

import java.util.Arrays;
import java.util.Map;

public class DateIT extends RNIIntegTestCase {

    private void dates() throws Exception {
        // dob2 is mapped with the dd/MM/yyyy format, so its values and its term queries are read
        // day first.
        call("PUT", "/dates", "{\"settings\":{\"number_of_shards\":1},\"mappings\":{\"properties\":{"
                + "\"dob\":{\"type\":\"rni_date\"},\"dob2\":{\"type\":\"rni_date\",\"format\":\"dd/MM/yyyy\"}}}}");
        // Doc 2's dob carries its own MM/dd/yyyy format, so "01/02/1970" is 2 January 1970, the
        // same day as doc 1; doc 4 holds two dates.
        indexDocs("dates",
                "{\"dob\":\"1970-01-02\",\"dob2\":\"02/01/1970\"}",
                "{\"dob\":{\"data\":\"01/02/1970\",\"format\":\"MM/dd/yyyy\"},\"dob2\":\"03/01/1970\"}",
                "{\"dob\":\"1970-02-01\"}",
                "{\"dob\":[\"1971-01-02\",\"1980-05-05\"]}");
    }

    private Map<String, Object> search(String query) throws Exception {
        return json("POST", "/dates/_search", "{\"query\":" + query + "}");
    }

    public void testDatesAreIndexedAndFoundByTerm() throws Exception {
        dates();
        assertEquals(Arrays.asList("1", "2"), ids(search("{\"term\":{\"dob\":\"1970-01-02\"}}")));
        // A term on any one value of an array finds the document.
        assertEquals(Arrays.asList("4"), ids(search("{\"term\":{\"dob\":\"1980-05-05\"}}")));
        assertEquals(Arrays.asList("2"), ids(search("{\"term\":{\"dob2\":\"03/01/1970\"}}")));
    }

    public void testDateScoreRanksByTheDates() throws Exception {
        dates();
        // The query date 02/01/1970 read as dd/MM/yyyy is 1970-01-02. Docs 1 and 2 hold that day
        // and score 1.0, doc 3 holds 1970-02-01 with day and month swapped, and doc 4 holds only
        // dates in other years.
        Map<String, Double> scores = scores(search("{\"function_score\":{\"query\":{\"match_all\":{}},\"date_score\":"
                + "{\"field\":\"dob\",\"query_date\":{\"data\":\"02/01/1970\",\"format\":\"dd/MM/yyyy\"},"
                + "\"min_score_to_check\":0.0,\"universe\":\"u1\"},\"boost_mode\":\"replace\"}}"));
        assertEquals(1.0, scores.get("1"), 1e-6);
        assertEquals(1.0, scores.get("2"), 1e-6);
        assertTrue(scores.toString(), scores.get("3") < 1.0 && scores.get("4") < scores.get("3"));
        Map<String, Object> explained = json("POST", "/dates/_search", "{\"explain\":true,\"query\":{\"function_score\":"
                + "{\"date_score\":{\"field\":\"dob\",\"query_date\":\"1970-01-02\"}}}}");
        // The explanation is expected to name the swap penalty factor, which applies to a day and
        // month swap such as doc 3's.
        assertTrue(explained.toString().contains("swapPenaltyFactor"));
    }

    public void testScoreDateScoresAStoredDate() throws Exception {
        dates();
        double score = onStoredDocument("dates", "3",
                (reader, doc) -> DateScoreFunction.scoreDate(reader, "1970-02-01", "dob", doc));
        assertEquals(1.0, score, 1e-9);
        score = onStoredDocument("dates", "3", (reader, doc) ->
                DateScoreFunction.scoreDate(reader, DateSpecBuilder.dateFromString("1970-01-02"), "dob", doc));
        assertTrue(score < 1.0);
    }

    public void testScoreFunctionsOfTheSameDateAreEqual() {
        DateSpec date = DateSpecBuilder.dateFromString("1970-01-02");
        // Equal arguments must give equal functions and equal hash codes.
        DateScoreFunction function = new DateScoreFunction(date, null, ParameterUniverse.STANDARD, null, 0.5);
        DateScoreFunction same = new DateScoreFunction(date, null, ParameterUniverse.STANDARD, null, 0.5);
        assertEquals(function, same);
        assertEquals(function.hashCode(), same.hashCode());
    }
}
