/*
 * Integration tests for the rni_name field. Names given as plain strings, as fielded strings, as
 * objects with language, entity type and uid, and in arrays are indexed into sub-fields and found
 * through a match on the field. They are ranked by name_score both as a function score and as a
 * rescore, scored directly on a stored document, and round-tripped through their XContent form. A
 * mapping update on an enclosing object is also checked.
 */
package com.dorrolia.rni.es;

import com.dorrolia.rni.es.plugin.MatchScorerService;
import com.dorrolia.rni.match.Name;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.json.JsonXContent;


public class NameIT extends RNIIntegTestCase {
    /**
     * One shard, so that onStoredDocument, which reads shard 0, finds every document.
     */
    private static final String MAPPING = "{\"settings\":{\"number_of_shards\":1},\"mappings\":{\"properties\":{\"primary_name\":{\"type\":\"rni_name\"}}}}";

    /**
     * Doc 4 is the fielded form of doc 1's name, and doc 5 holds a person name and an organization
     * name with a uid.
     */
    private void people() throws Exception {
        call("PUT", "/people", MAPPING);
        indexDocs("people",
                "{\"primary_name\":\"John Smith\"}",
                "{\"primary_name\":{\"data\":\"Jon Smythe\",\"language\":\"eng\",\"entityType\":\"PERSON\"}}",
                "{\"primary_name\":\"Maria Garcia\"}",
                "{\"primary_name\":\"Smith|John\"}",
                "{\"primary_name\":[\"Bob Jones\",{\"data\":\"Acme\",\"entityType\":\"ORGANIZATION\",\"uid\":\"a1\"}]}");
    }

    private Map<String, Object> search(String query) throws Exception {
        return json("POST", "/people/_search", "{\"query\":" + query + "}");
    }

    public void testNamesAreIndexedWithTheirSubFields() throws Exception {
        people();
        // The fielded "Smith|John" is indexed in the data sub-field as "Smith John".
        assertEquals(Arrays.asList("4"), ids(search("{\"term\":{\"primary_name.data\":\"Smith John\"}}")));
        assertEquals(Arrays.asList("2"), ids(search("{\"term\":{\"primary_name.data\":\"Jon Smythe\"}}")));
        assertEquals(Arrays.asList("5"), ids(search("{\"term\":{\"primary_name.entityType\":\"ORGANIZATION\"}}")));
        // All five documents are expected to carry language eng, though only doc 2 states it.
        assertEquals(5, ids(search("{\"term\":{\"primary_name.language\":\"eng\"}}")).size());
        // a property the name does not have is not indexed
        assertEquals(Arrays.asList("5"), ids(search("{\"exists\":{\"field\":\"primary_name.uid\"}}")));
    }

    public void testMatchFindsCandidatesThroughTheKeys() throws Exception {
        people();
        // Sorted because only the set of candidates is checked, not their ranking.
        assertEquals(Arrays.asList("1", "2", "4"),
                ids(search("{\"match\":{\"primary_name\":\"Jon Smyth\"}}")).stream().sorted().collect(Collectors.toList()));
    }

    public void testNameScoreRanksByTheNames() throws Exception {
        people();
        Map<String, Object> response = search("{\"function_score\":{\"query\":{\"match_all\":{}},\"name_score\":"
                + "{\"field\":\"primary_name\",\"query_name\":\"John Smith\",\"window_size_allowance\":0.5,"
                + "\"score_to_rescore_restriction\":0.1,\"universe\":\"u1\"},\"boost_mode\":\"replace\"}}");
        Map<String, Double> scores = scores(response);
        assertEquals(1.0, scores.get("1"), 1e-6);
        // The fielded "Smith|John" matches "John Smith" fully.
        assertEquals(1.0, scores.get("4"), 1e-6);
        assertTrue(scores.toString(), scores.get("2") < 1.0 && scores.get("2") > 0.8);
        assertEquals(0.0, scores.get("3"), 1e-6);
        for (double s : scores.values()) {
            assertTrue(s >= 0 && s <= 1);
        }
    }

    public void testNameScoreAsRescoreAndExplained() throws Exception {
        people();
        // With query_weight 0 the first-pass score drops out, so the order within the window of 10
        // comes from the name score alone.
        Map<String, Object> response = json("POST", "/people/_search", "{\"explain\":true,"
                + "\"query\":{\"match\":{\"primary_name\":\"Jon Smythe\"}},\"rescore\":{\"window_size\":10,\"query\":{"
                + "\"rescore_query\":{\"function_score\":{\"name_score\":{\"field\":\"primary_name\",\"query_name\":\"John Smith\"}}},"
                + "\"query_weight\":0}}}");
        // Docs 1 and 4 both score 1.0, so their order is a tie and is sorted before comparing.
        assertEquals(Arrays.asList("1", "4"), ids(response).subList(0, 2).stream().sorted().collect(Collectors.toList()));
        assertEquals("2", ids(response).get(2));
        assertTrue(response.toString(), response.toString().contains("\"reason\":\"PHONETIC\""));
    }

    public void testDifferentEntityTypesScoreZero() throws Exception {
        people();
        Map<String, Object> response = search("{\"function_score\":{\"query\":{\"ids\":{\"values\":[\"3\"]}},"
                + "\"name_score\":{\"field\":\"primary_name\",\"query_name\":{\"data\":\"Maria Garcia\",\"entityType\":\"LOCATION\"}},"
                + "\"boost_mode\":\"replace\"}}");
        // A LOCATION query name is expected to score exactly zero against doc 3's name.
        assertEquals(0.0, scores(response).get("3"), 0.0);
        // a name of another entity type, or a NULL name, does not hide the other names of the document
        call("PUT", "/people/_doc/6?refresh=true", "{\"primary_name\":[\"NULL\",\"John Smith\"]}");
        response = search("{\"function_score\":{\"query\":{\"ids\":{\"values\":[\"5\"]}},\"name_score\":{\"field\":"
                + "\"primary_name\",\"query_name\":{\"data\":\"Acme\",\"entityType\":\"ORGANIZATION\"}},\"boost_mode\":\"replace\"}}");
        // Doc 5's organization name is found even though the first name of its array is a person.
        assertEquals(1.0, scores(response).get("5"), 1e-6);
        response = search("{\"function_score\":{\"query\":{\"ids\":{\"values\":[\"6\"]}},\"name_score\":{\"field\":"
                + "\"primary_name\",\"query_name\":\"John Smith\"},\"boost_mode\":\"replace\"}}");
        assertEquals(1.0, scores(response).get("6"), 1e-6);
    }

    public void testFieldedNameIsReadBackFromItsXContent() throws Exception {
        // The fielded name is parsed, written back out and parsed again; its fielded data must
        // survive the round trip.
        Name name = NameXContent.parse(createParser(JsonXContent.jsonXContent, "\"Smith|John\"")).get(0);
        XContentBuilder builder = XContentFactory.jsonBuilder();
        NameXContent.addNameToBuilder(builder, name);
        assertArrayEquals(name.getFieldedData(), NameXContent.parse(createParser(builder)).get(0).getFieldedData());
    }

    public void testFieldInsideAnObjectSurvivesAMappingUpdate() throws Exception {
        call("PUT", "/objects", "{\"mappings\":{\"properties\":{\"person\":{\"properties\":{\"name\":{\"type\":\"rni_name\"}}}}}}");
        // The update adds a sibling keyword under person, and the rni_name field inside the same
        // object must still be mapped and matched afterwards.
        call("PUT", "/objects/_mapping", "{\"properties\":{\"person\":{\"properties\":{\"note\":{\"type\":\"keyword\"}}}}}");
        indexDocs("objects", "{\"person\":{\"name\":\"John Smith\",\"note\":\"x\"}}");
        assertEquals(Arrays.asList("1"), ids(json("POST", "/objects/_search",
                "{\"query\":{\"match\":{\"person.name\":\"Jon Smith\"}}}")));
    }

    public void testScoreNameScoresAStoredName() throws Exception {
        people();
        double score = onStoredDocument("people", "2",
                (reader, doc) -> NameScoreFunction.scoreName(reader, "John Smith", "primary_name", doc));
        assertTrue(score > 0.8 && score < 1.0);
        // The match scorer service is expected to be bound on the data node.
        assertNotNull(internalCluster().getDataNodeInstance(MatchScorerService.class));
    }
}
