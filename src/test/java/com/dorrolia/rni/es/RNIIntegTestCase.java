package com.dorrolia.rni.es;

import com.dorrolia.rni.es.plugin.RNIPlugin;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.json.JsonXContent;
import org.elasticsearch.painless.standin.PainlessStandinPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.test.ESIntegTestCase;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * A node with the RNI plugin, reached over HTTP as a user reaches an installed node.
 */
@ESIntegTestCase.ClusterScope(scope = ESIntegTestCase.Scope.SUITE, numDataNodes = 1, numClientNodes = 0)
public abstract class RNIIntegTestCase extends ESIntegTestCase {

    @Override
    protected Collection<Class<? extends Plugin>> nodePlugins() {
        return Arrays.asList(RNIPlugin.class, Netty4Plugin.class, PainlessStandinPlugin.class);
    }

    @Override
    protected boolean addMockHttpTransport() {
        return false;
    }

    protected Response call(String method, String path, String body) throws IOException {
        Request request = new Request(method, path);
        if (body != null) {
            request.setJsonEntity(body);
        }
        return getRestClient().performRequest(request);
    }

    protected Map<String, Object> json(String method, String path, String body) throws IOException {
        Response response = call(method, path, body);
        return XContentHelper.convertToMap(JsonXContent.jsonXContent, response.getEntity().getContent(), true);
    }
}
