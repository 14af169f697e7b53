/*
 * Exposes the installation check at GET /{index}/rni_plugin/_verify_installation. It reads the
 * index from the path and the field name from the rni-name-field query parameter. It then executes
 * VerifyInstallationAction through the indices admin client with this node's client attached, and
 * RestToXContentListener writes the response or the thrown error to the channel.
 */
package com.dorrolia.rni.es.plugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.action.RestToXContentListener;

import static org.elasticsearch.rest.RestRequest.Method.GET;

public class RestVerifyInstallationAction extends BaseRestHandler {
    private static final List<Route> ROUTES = new ArrayList<>();
    static {
        ROUTES.add(new Route(GET, "/{index}/rni_plugin/_verify_installation"));
    }

    @Inject
    public RestVerifyInstallationAction() {
    }

    @Override
    public List<Route> routes() {
        return ROUTES;
    }

    @Override
    public String getName() {
        return "rni_verify_installation_action";
    }

    @Override
    protected RestChannelConsumer
    prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        final String index = request.param("index");
        // When rni-name-field is absent, the field is null and the request's validate method
        // reports the missing field.
        final String field = request.param("rni-name-field");

        VerifyInstallationRequest verifyRequest = new VerifyInstallationRequest(index, client).field(field);

        return channel -> client.admin().indices()
                .execute(VerifyInstallationAction.INSTANCE, verifyRequest, new RestToXContentListener<>(channel));
    }
}
