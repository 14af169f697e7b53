/*
 * Builder that starts from an empty request without a client, so the transport action falls back
 * to its injected client.
 */
package com.dorrolia.rni.es.plugin;

import org.elasticsearch.action.support.single.shard.SingleShardOperationRequestBuilder;
import org.elasticsearch.client.ElasticsearchClient;

public class VerifyInstallationRequestBuilder
        extends SingleShardOperationRequestBuilder<VerifyInstallationRequest, VerifyInstallationResponse, VerifyInstallationRequestBuilder> {

    public VerifyInstallationRequestBuilder(ElasticsearchClient client,
                                            VerifyInstallationAction action) {
        super(client, action, new VerifyInstallationRequest());
    }
}
