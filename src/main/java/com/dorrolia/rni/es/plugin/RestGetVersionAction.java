/*
 * Answers GET requests on an index's rni_plugin/_get_version path with the SDK version in plain
 * text. The reply is built by GetVersionResponse, and the index name has no effect on it.
 */
package com.dorrolia.rni.es.plugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;

/**
 * Return the SDK version as plain text.
 */

public class RestGetVersionAction extends BaseRestHandler {
    private static final List<Route> ROUTES = new ArrayList<>();

    static {
        ROUTES.add(new Route(RestRequest.Method.GET, "/{index}/rni_plugin/_get_version"));
    }

    @Inject
    public RestGetVersionAction() {
    }

    @Override
    public List<Route> routes() {
        return RestGetVersionAction.ROUTES;
    }

    @Override
    public String getName() {
        return "rni_get_version_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client)
            throws IOException {
        // consume the index parameter so the request is not rejected.
        request.param("index");

        return channel -> {
            // The response is created when the consumer runs, so each request repeats the version
            // lookup done in GetVersionResponse's constructor.
            channel.sendResponse(new GetVersionResponse());
        };
    }
}
