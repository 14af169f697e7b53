/*
 * Handles the token override REST endpoint: it adds, updates, reads and deletes scored token pairs
 * that are stored in an Elasticsearch index and grouped by profile key, and it can refresh every
 * key at once. prepareRequest reads the query parameters and any body parser on the calling
 * thread. It then passes the work to ElasticsearchEndpointUtils.runOffNetworkThread, which checks
 * the enable flag, makes sure the override index exists, registers HOOK and dispatches on HTTP
 * method and path. Each successful write ends in getAcknowledgement(key), which reloads that key's
 * lines into HOOK and bumps the master version. ES_UTILS and HOOK are static and shared by every
 * request.
 */
package com.dorrolia.rni.es.plugin;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.es.endpoints.ElasticsearchEndpointUtils;
import com.dorrolia.rni.es.overrides.ElasticsearchTokenOverrideUtils;
import com.dorrolia.rni.es.overrides.TokenOverrideDataFileHook;
import com.dorrolia.rni.es.overrides.TokenOverrideDoc;
import com.dorrolia.rni.es.overrides.TokenOverrideDocUtils;
import com.dorrolia.rni.index.internal.TokenScoreOverride;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.core.internal.io.IOUtils;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;

import static org.elasticsearch.rest.RestRequest.Method.DELETE;
import static org.elasticsearch.rest.RestRequest.Method.GET;
import static org.elasticsearch.rest.RestRequest.Method.POST;

/**
 * This class handles the processing of requests made to the override endpoint
 */
public class RestTokenOverrideAction extends BaseRestHandler {
    /**
     * Shared by all requests; setRestClient must run before any other call on it, and
     * closeRestHighLevelClient runs in the finally block of each request.
     */
    private static final ElasticsearchTokenOverrideUtils ES_UTILS = new ElasticsearchTokenOverrideUtils();
    /**
     * Receives the reloaded override lines for a key and the master version number after each
     * successful change or refresh.
     */
    private static final TokenOverrideDataFileHook HOOK = new TokenOverrideDataFileHook();
    private static final RNIPlugin.Params PARAM = ParameterProfile.getStaticParameterSet(RNIPlugin.Params.class);
    private static final List<Route> ROUTES = new ArrayList<>();

    static {
        // A POST without _update or _refresh in the path adds one or more pairs, which are always
        // parsed from the request body.
        ROUTES.add(new Route(POST, "/rni_plugin/_overrides"));
        // Both update routes reach the same branch; the pair comes from the body when there is
        // one, otherwise from the profileName path segment and the token1, token2, score and force
        // query parameters.
        ROUTES.add(new Route(POST, "/rni_plugin/_overrides/{profileName}/_update"));
        ROUTES.add(new Route(POST, "/rni_plugin/_overrides/_update"));
        ROUTES.add(new Route(POST, "/rni_plugin/_overrides/_refresh"));
        ROUTES.add(new Route(GET, "/rni_plugin/_overrides"));
        ROUTES.add(new Route(GET, "/rni_plugin/_overrides/{profileName}"));
        ROUTES.add(new Route(DELETE, "/rni_plugin/_overrides/{profileName}/{params}"));
    }

    @Inject
    public RestTokenOverrideAction() {
    }

    @Override
    public List<Route> routes() {
        return ROUTES;
    }

    @Override
    public String getName() {
        return "rni_token_overrides_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest restRequest, NodeClient nodeClient) throws IOException {
        // Query parameters for a single pair
        String profileName = restRequest.param("profileName");
        String token1 = restRequest.param("token1");
        String token2 = restRequest.param("token2");
        String params = restRequest.param("params");
        // When the score parameter is absent it defaults to -1, widened from float to double.
        double score = restRequest.paramAsFloat("score", -1);
        boolean force = restRequest.paramAsBoolean("force", false);

        // If more than one pair is going to be added in a POST request, this payload will contain them
        XContentParser xContentParser = (restRequest.contentLength() > 0) ? restRequest.contentParser() : null;

        return channel -> ElasticsearchEndpointUtils.runOffNetworkThread(nodeClient, channel, () -> {
            try {
                // Gives ES_UTILS the client for this request before createTokenOverridesIndex or
                // any later call uses it.
                ES_UTILS.setRestClient(restRequest);

                // When the flag is off, every route answers 500 with this message and nothing is
                // read or written.
                if (!PARAM.enableDynamicConfigurationEndpoints) {
                    channel.sendResponse(new BytesRestResponse(RestStatus.INTERNAL_SERVER_ERROR,
                            getErrorMessage("Internal error: This endpoint has been disabled, you can enable it by " +
                                    "setting 'enableDynamicConfigurationEndpoints' parameter to true.")));
                } else if (ES_UTILS.createTokenOverridesIndex()) {
                    // Reached only when createTokenOverridesIndex returned true, so the index
                    // exists before any dispatch. HOOK is registered again on each request.
                    TokenScoreOverride.setDataFileHook(null, HOOK);

                    // Each builder reports its own failures as an error body, which is still sent
                    // with status 200, so callers must check the acknowledged field.
                    switch (restRequest.method()) {
                        case DELETE:
                            channel.sendResponse(new BytesRestResponse(RestStatus.OK,
                                    getBuilderForDeleteRequest(profileName, params)));
                            break;
                        case GET:
                            channel.sendResponse(new BytesRestResponse(RestStatus.OK,
                                    getBuilderForGetRequest(profileName, token1, token2)));
                            break;
                        case POST:
                            // The whole request path is matched as a substring: _refresh is tested
                            // before _update, and anything else falls through to the add branch.
                            if (restRequest.path().contains("_refresh")) {
                                channel.sendResponse(new BytesRestResponse(RestStatus.OK, getBuilderForRefresh()));
                            } else {
                                channel.sendResponse(new BytesRestResponse(RestStatus.OK,
                                        getBuilderForPostRequest(xContentParser,
                                                restRequest.path().contains("_update"),
                                                profileName, token1, token2, score, force)));
                            }
                            break;
                        // routes() registers only DELETE, GET and POST, so this answers any other
                        // method.
                        default:
                            channel.sendResponse(new BytesRestResponse(RestStatus.INTERNAL_SERVER_ERROR,
                                    getErrorMessage("Incorrect request")));
                            break;
                    }
                } else {
                    channel.sendResponse(new BytesRestResponse(RestStatus.INTERNAL_SERVER_ERROR,
                            getErrorMessage("Internal error")));
                }
            } catch (Exception ex) {
                // Reports the cause when there is one, otherwise the exception itself, in both
                // cases through its toString.
                channel.sendResponse(new BytesRestResponse(RestStatus.INTERNAL_SERVER_ERROR,
                        getErrorMessage("Exception occurred: " + (ex.getCause() != null ? ex.getCause() : ex))));
            } finally {
                // Runs on every exit, including after an exception, so the per-request client and
                // the body parser are always released.
                ES_UTILS.closeRestHighLevelClient();
                IOUtils.closeWhileHandlingException(xContentParser);
            }
        });
    }

    /**
     * Parses the profile and the params path segment into a document, then deletes it. Only a
     * successful delete reaches getAcknowledgement, which reloads the remaining lines for that key
     * into HOOK.
     */
    private static XContentBuilder getBuilderForDeleteRequest(String profileName, String params) throws IOException {
        TokenOverrideDoc doc;

        try {
            doc = TokenOverrideDocUtils.parseDeleteRequest(profileName, params);
        } catch (Exception e) {
            return getErrorMessage("Unable to delete token override pair: " + e.getMessage());
        }

        if (ES_UTILS.deleteTokenOverride(doc)) {
            return getAcknowledgement(doc.getKey());
        } else {
            return getErrorMessage("Unable to delete token override pair");
        }
    }

    /**
     * With neither token given, returns every override stored under the profile's key, and an
     * empty list becomes an error. With at least one token given, looks up a single pair.
     */
    private static XContentBuilder getBuilderForGetRequest(String profileName, String token1, String token2) throws IOException {
        TokenOverrideDoc doc;

        if ((token1 == null) && (token2 == null)) {
            // Get a profile
            List<TokenOverrideDoc> docs;
            try {
                doc = TokenOverrideDocUtils.parseGetRequest(profileName);
                docs = ES_UTILS.getTokenOverrides(doc.getKey());
            } catch (Exception e) {
                return getErrorMessage("Unable to get token override(s): " + e.getMessage());
            }

            if (docs.size() > 0) {
                return TokenOverrideDocUtils.buildTokenOverrideResponse(docs);
            } else {
                return getErrorMessage("Unable to get token override(s)");
            }
        } else {
            // Get a pair
            try {
                doc = TokenOverrideDocUtils.parseGetRequest(profileName, token1, token2);
                doc = ES_UTILS.getTokenOverride(doc);
            } catch (Exception e) {
                return getErrorMessage("Unable to get token override pair: " + e.getMessage());
            }

            // A looked-up document with a null key means no stored pair matched.
            if (doc.getKey() != null) {
                return TokenOverrideDocUtils.buildTokenOverrideResponse(doc);
            } else {
                return getErrorMessage("Unable to get token override pair");
            }
        }
    }

    /**
     * The update branch builds one document from the body or the query parameters. The add branch
     * parses a list from the body; a null parser there fails in parsing and becomes an error body.
     */
    private static XContentBuilder getBuilderForPostRequest(XContentParser xContentParser, boolean update,
                                                            String profileName, String token1, String token2,
                                                            double score, boolean force)
            throws IOException {
        if (update) {
            TokenOverrideDoc doc;

            try {
                if (xContentParser != null) {
                    doc = TokenOverrideDocUtils.parseUpdateRequest(xContentParser);
                } else {
                    doc = TokenOverrideDocUtils.parseUpdateRequest(profileName, token1, token2, score, force);
                }
            } catch (Exception e) {
                return getErrorMessage("Unable to update token override pair: " + e.getMessage());
            }

            if (ES_UTILS.updateTokenOverride(doc)) {
                return getAcknowledgement(doc.getKey());
            } else {
                return getErrorMessage("Unable to update token override pair");
            }
        } else {
            List<TokenOverrideDoc> docs;

            try {
                docs = TokenOverrideDocUtils.parsePostRequest(xContentParser);
            } catch (Exception e) {
                return getErrorMessage("Unable to add token override(s): " + e.getMessage());
            }

            if (ES_UTILS.addTokenOverrides(docs)) {
                // Only the first document's key is reloaded into HOOK and versioned here, even
                // when the batch contains several keys.
                return getAcknowledgement(docs.get(0).getKey());
            } else {
                return getErrorMessage("Unable to add token override(s)");
            }
        }
    }

    /**
     * Reloads every key listed under "keys" in the master record into HOOK, then increments the
     * master version and passes the new sequence to HOOK. Suppose the master lists 3 keys: the
     * call acknowledges only if HOOK then reports 3 changed keys. A missing "keys" entry throws
     * inside the try block and returns "Internal error".
     */
    private static XContentBuilder getBuilderForRefresh() throws IOException {
        List<String> keys;

        try {
            // Update data file
            Map<String, Object> data = ES_UTILS.getMasterRecordData();
            // The cast is unchecked; a value that is not a List fails here and is caught below.
            keys = (List<String>) data.get("keys");

            for (String key : keys) {
                List<TSVFile.Line> lines = ES_UTILS.getAllTokenOverrides(key);
                HOOK.addData(key, lines);
            }

            // Update the version and setup direct configuration
            if (ES_UTILS.incrementVersionOnMasterRecord()) {
                // The master record is read again after the increment so that the new sequence
                // value is used; the cast requires the stored value to be an Integer.
                int version = (int) ES_UTILS.getMasterRecordData().get("sequence");
                HOOK.setMasterVersion(version);
            }

        } catch (Exception e) {
            return getErrorMessage("Internal error: " + e.getMessage());
        }

        // Check that we didn't load data from any more files than exist on the cluster
        if (HOOK.getChangedKeys().size() == keys.size()) {
            return getAcknowledgement();
        } else {
            return getErrorMessage("No token override(s) exist");
        }
    }

    /**
     * When incrementVersionOnMasterRecord returns false, the key's data is still reloaded and the
     * request is still acknowledged, but HOOK's master version is left unchanged.
     */
    private static XContentBuilder getAcknowledgement(String key) throws IOException {
        try {
            // Update data file
            List<TSVFile.Line> lines = ES_UTILS.getAllTokenOverrides(key);
            HOOK.addData(key, lines);

            // Update the version and setup direct configuration
            if (ES_UTILS.incrementVersionOnMasterRecord()) {
                int version = (int) ES_UTILS.getMasterRecordData().get("sequence");
                HOOK.setMasterVersion(version);
            }
        } catch (Exception e) {
            return getErrorMessage("Internal error: " + e.getMessage());
        }

        return getAcknowledgement();
    }

    /**
     * Produces {"acknowledged": true}.
     */
    private static XContentBuilder getAcknowledgement() throws IOException {
        return XContentFactory.jsonBuilder()
                .startObject()
                    .field("acknowledged", true)
                .endObject();
    }

    /**
     * Produces {"Message": ..., "acknowledged": false}; the key is spelled with a capital M.
     */
    private static XContentBuilder getErrorMessage(String errorMessage) throws IOException {
        return XContentFactory.jsonBuilder()
                .startObject()
                    .field("Message", errorMessage)
                    .field("acknowledged", false)
                .endObject();
    }
}
