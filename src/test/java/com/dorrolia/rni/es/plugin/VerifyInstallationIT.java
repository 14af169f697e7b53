/*
 * Checks the verify installation endpoint on a top-level and a nested name field, the status codes
 * it gives for unusable fields, and that it works when the index's only shard lives on a different
 * node from the one taking the request.
 */
package com.dorrolia.rni.es.plugin;

import com.dorrolia.rni.es.RNIIntegTestCase;

import java.net.InetSocketAddress;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.http.HttpServerTransport;

public class VerifyInstallationIT extends RNIIntegTestCase {

    public void testVerifiesAnIndexHoldingAName() throws Exception {
        call("PUT", "/people", "{\"mappings\":{\"properties\":{\"primary_name\":{\"type\":\"rni_name\"},"
                + "\"kids\":{\"type\":\"nested\",\"properties\":{\"name\":{\"type\":\"rni_name\"}}}}}}");
        // One document gives the check a name to test. The nested kids.name field is checked below
        // by its dotted path.
        indexDocs("people", "{\"primary_name\":\"John Smith\",\"kids\":[{\"name\":\"Jon Smith\"}]}");
        Map<String, Object> response = json("GET", "/people/rni_plugin/_verify_installation?rni-name-field=primary_name", null);
        // The flags are the strings "true", not JSON booleans.
        assertEquals("true", response.get("mapping_correct"));
        assertEquals("true", response.get("rni_functional"));
        response = json("GET", "/people/rni_plugin/_verify_installation?rni-name-field=kids.name", null);
        assertEquals("true", response.get("rni_functional"));
    }

    public void testErrors() throws Exception {
        call("PUT", "/empty", "{\"mappings\":{\"properties\":{\"n\":{\"type\":\"rni_name\"},\"k\":{\"type\":\"keyword\"}}}}");
        // An unknown field gives 400. A keyword field, and an rni_name field in an index with no
        // documents, each give 500.
        assertEquals(400, failure("GET", "/empty/rni_plugin/_verify_installation?rni-name-field=missing", null));
        assertEquals(500, failure("GET", "/empty/rni_plugin/_verify_installation?rni-name-field=k", null));
        assertEquals(500, failure("GET", "/empty/rni_plugin/_verify_installation?rni-name-field=n", null));
    }

    public void testVerifiesAShardOnAnotherNode() throws Exception {
        // The first node takes the request, and a newly started node holds the data.
        String here = internalCluster().getNodeNames()[0];
        String other = internalCluster().startNode();
        // One shard, no replicas and a required node name keep every copy of the index off the
        // receiving node.
        call("PUT", "/remote", "{\"settings\":{\"number_of_shards\":1,\"number_of_replicas\":0,"
                + "\"index.routing.allocation.require._name\":\"" + other + "\"},"
                + "\"mappings\":{\"properties\":{\"primary_name\":{\"type\":\"rni_name\"}}}}");
        indexDocs("remote", "{\"primary_name\":\"John Smith\"}");
        // The client targets the first node's published HTTP address, so the check must reach the
        // shard on the other node.
        InetSocketAddress address = internalCluster().getInstance(HttpServerTransport.class, here)
                .boundAddress().publishAddress().address();
        try (RestClient client = RestClient.builder(new HttpHost(address.getHostString(), address.getPort())).build()) {
            String body = EntityUtils.toString(client.performRequest(new Request("GET",
                    "/remote/rni_plugin/_verify_installation?rni-name-field=primary_name")).getEntity());
            // The raw body is searched, so the flag must appear exactly as a quoted string.
            assertTrue(body, body.contains("\"rni_functional\":\"true\""));
        }
    }
}
