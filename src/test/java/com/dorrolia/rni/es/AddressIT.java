/*
 * Integration tests for the rni_address field type over HTTP. Three addresses are indexed: one
 * given as fields, one as free text and one partial. They are then found by per-field term and
 * exists queries and by a match on the whole field, ranked by the address_score function, and
 * scored directly on a stored Lucene document. The score function builder is also checked to
 * survive serialization.
 */
package com.dorrolia.rni.es;

import com.dorrolia.rni.match.address.AddressSpecBuilder;

import java.util.Arrays;
import java.util.Map;

import org.elasticsearch.common.io.stream.BytesStreamOutput;

public class AddressIT extends RNIIntegTestCase {

    private void addresses() throws Exception {
        // One shard, because onStoredDocument reads shard 0 only.
        call("PUT", "/addr", "{\"settings\":{\"number_of_shards\":1},\"mappings\":{\"properties\":{\"addr\":{\"type\":\"rni_address\"}}}}");
        indexDocs("addr",
                "{\"addr\":{\"houseNumber\":\"600\",\"road\":\"Main St\",\"city\":\"Boston\",\"state\":\"MA\"}}",
                "{\"addr\":\"600 Main Street, Boston, MA 02110\"}",
                "{\"addr\":\"12 Elm Road\"}");
    }

    private Map<String, Object> search(String query) throws Exception {
        return json("POST", "/addr/_search", "{\"query\":" + query + "}");
    }

    public void testAddressesAreIndexedFieldByField() throws Exception {
        addresses();
        // The lowercase term finds both Boston documents, the structured one and the free-text one
        // alike.
        assertEquals(Arrays.asList("1", "2"), ids(search("{\"term\":{\"addr.city\":\"boston\"}}")));
        assertEquals(Arrays.asList("2"), ids(search("{\"term\":{\"addr.postCode\":\"02110\"}}")));
        // a field the address does not have is not indexed
        assertEquals(Arrays.asList("1", "2"), ids(search("{\"exists\":{\"field\":\"addr.city\"}}")));
        // The match finds the stored "12 Elm Road" from "12 Elm Rd" though the road is written
        // differently.
        assertEquals(Arrays.asList("3"), ids(search("{\"match\":{\"addr\":\"12 Elm Rd\"}}")));
    }

    public void testAddressScoreComparesFieldByField() throws Exception {
        addresses();
        Map<String, Double> scores = scores(search("{\"function_score\":{\"query\":{\"match_all\":{}},\"address_score\":"
                + "{\"field\":\"addr\",\"query_address\":\"600 Main St, Boston, MA\"},\"boost_mode\":\"replace\"}}"));
        assertEquals(1.0, scores.get("1"), 1e-6);
        assertTrue(scores.get("2") > 0.8 && scores.get("2") < 1.0);
        assertEquals(0.0, scores.get("3"), 1e-6);
        // Scores the query address against doc 3's stored fields without a search; doc 3 has only
        // a house number and a road.
        double score = onStoredDocument("addr", "3", (reader, doc) -> AddressScoreFunction.scoreAddress(reader,
                new AddressSpecBuilder().houseNumber("12").road("Elm Rd").build(), "addr", doc));
        assertTrue(score > 0.8 && score < 1.0);
    }

    public void testQueryAddressCrossesTheTransportStream() throws Exception {
        AddressScoreFunctionBuilder builder = new AddressScoreFunctionBuilder("addr")
                .queryAddress(new AddressSpecBuilder().houseNumber("0").road("Main St").build());
        BytesStreamOutput out = new BytesStreamOutput();
        builder.writeTo(out);
        // Writing the builder and reading it back through the stream constructor must give an
        // equal builder, so equals must cover the query address.
        assertEquals(builder, new AddressScoreFunctionBuilder(out.bytes().streamInput()));
    }
}
