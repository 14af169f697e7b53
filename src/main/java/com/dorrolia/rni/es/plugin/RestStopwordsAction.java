/*
 * Manages stopword lists per profile over REST: they are stored in an Elasticsearch index and
 * mirrored into a shared StopwordsDataFileHook that is installed into StopPatterns. As with the
 * other handlers, parameters are read on the request thread and the work runs off the network
 * thread, where a client is bound, the index is ensured, the hook is installed once, and the
 * request is dispatched by method. After a successful add or delete, that key's stopword lines are
 * reloaded from the index into the hook, and the master record's version is bumped and copied into
 * the hook. _refresh does the same for every key listed in the master record.
 */
package com.dorrolia.rni.es.plugin;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.es.endpoints.ElasticsearchEndpointUtils;
import com.dorrolia.rni.es.stopwords.ElasticsearchStopwordsUtils;
import com.dorrolia.rni.es.stopwords.StopwordsDataFileHook;
import com.dorrolia.rni.es.stopwords.StopwordsDoc;
import com.dorrolia.rni.es.stopwords.StopwordsDocUtils;
import com.dorrolia.rni.index.internal.StopPatterns;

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
import org.elasticsearch.rest.RestRequest.Method;
import org.elasticsearch.rest.RestStatus;

/**
 * Handles the stopwords rest requests.
 */
public class RestStopwordsAction extends BaseRestHandler {

    /**
     * Static, so the index client and the in-memory stopword data are shared by all requests and
     * handler instances.
     */
    private static final ElasticsearchStopwordsUtils ES_UTILS = new ElasticsearchStopwordsUtils();
    private static final StopwordsDataFileHook HOOK = new StopwordsDataFileHook();

    private static final String NAME = "rni_stopwords_action";
    private static final RNIPlugin.Params PARAM =
            ParameterProfile.getStaticParameterSet(RNIPlugin.Params.class);
    private static final List<Route> ROUTES = new ArrayList<>();
    static {
        // In the DELETE route, {params} carries the stopword to remove.
        ROUTES.add(new Route(Method.POST, "/rni_plugin/_stopwords/_refresh"));
        ROUTES.add(new Route(Method.POST, "/rni_plugin/_stopwords"));
        ROUTES.add(new Route(Method.GET, "/rni_plugin/_stopwords/{profileName}"));
        ROUTES.add(new Route(Method.DELETE, "/rni_plugin/_stopwords/{profileName}/{params}"));
    }


    /**
     * Per instance, while HOOK is static; it is set by the first request that gets past the index
     * check.
     */
    private boolean hookSet;

    /**
     * Default constructor.
     */
    @Inject
    public RestStopwordsAction() {
    }

    @Override
    public List<Route> routes() {
        return ROUTES;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest restRequest, final NodeClient nodeClient) throws IOException {
        final String profileName = restRequest.param("profileName");
        // Read here so the parameter counts as consumed before the consumer runs.
        final String params = restRequest.param("params");
        XContentParser xContentParser = null;
        if (restRequest.contentLength() > 0) {
            xContentParser = restRequest.contentParser();
        }
        final XContentParser finalXContentParser = xContentParser;
        return channel -> ElasticsearchEndpointUtils.runOffNetworkThread(nodeClient, channel, () -> {
            try {
                ES_UTILS.setRestClient(restRequest);
                if (!PARAM.enableDynamicConfigurationEndpoints) {
                    channel.sendResponse(new BytesRestResponse(RestStatus.INTERNAL_SERVER_ERROR,
                            getErrorMessage("Internal error: This endpoint has been disabled, you can enable it by setting " +
                                    "'enableDynamicConfigurationEndpoints' parameter to true.")));
                } else if (ES_UTILS.createStopwordsIndex()) {
                    // The hook is installed lazily, and only once endpoints are enabled and the
                    // stopwords index exists.
                    if (!hookSet) {
                        StopPatterns.setDataFileHook(null, HOOK);
                        hookSet = true;
                    }
                    switch (restRequest.method()) {
                        case POST:
                            // Any POST whose path contains "_refresh" reloads everything; every
                            // other POST adds stopwords from the body.
                            if (restRequest.path().contains("_refresh")) {
                                channel.sendResponse(new BytesRestResponse(RestStatus.OK, getBuilderForRefresh()));
                            } else {
                                channel.sendResponse(new BytesRestResponse(RestStatus.OK,
                                        getBuilderForPostRequest(finalXContentParser)));
                            }
                            break;
                        case GET:
                            channel.sendResponse(new BytesRestResponse(RestStatus.OK, getBuilderForGetRequest(profileName)));
                            break;
                        case DELETE:
                            channel.sendResponse(new BytesRestResponse(RestStatus.OK,
                                    getBuilderForDeleteRequest(profileName, params)));
                            break;
                        default:
                            channel.sendResponse(new BytesRestResponse(RestStatus.INTERNAL_SERVER_ERROR,
                                    getErrorMessage("Incorrect request")));
                    }
                } else {
                    channel.sendResponse(new BytesRestResponse(RestStatus.INTERNAL_SERVER_ERROR,
                            getErrorMessage("Internal error")));
                }
            } catch (Exception ex) {
                // A single catch covers every failure, reporting the cause when there is one.
                channel.sendResponse(new BytesRestResponse(RestStatus.INTERNAL_SERVER_ERROR,
                        getErrorMessage("Exception occurred: " + (ex.getCause() != null ? ex.getCause() : ex))));
            } finally {
                ES_UTILS.closeRestHighLevelClient();
                IOUtils.closeWhileHandlingException(finalXContentParser);
            }
        });
    }

    /**
     * Only the first document's key is reloaded into the hook; an empty list makes get(0) throw,
     * and that exception is answered with 500 by prepareRequest.
     */
    private static XContentBuilder getBuilderForPostRequest(XContentParser xContentParser) throws IOException {
        List<StopwordsDoc> docs;
        try {
            docs = StopwordsDocUtils.parsePostRequest(xContentParser);
        } catch (Exception e) {
            return getErrorMessage("Unable to add stopword(s): " + e.getMessage());
        }
        if (ES_UTILS.addStopwords(docs)) {
            return getAcknowledgement(docs.get(0).getKey());
        }
        return getErrorMessage("Unable to add stopword(s)");
    }

    /**
     * The profile name is turned into a storage key first; a key that fails to parse and a failed
     * lookup give the same error prefix.
     */
    private static XContentBuilder getBuilderForGetRequest(String profileName) throws IOException {
        List<StopwordsDoc> docs;
        try {
            String key = StopwordsDocUtils.parseRequestKey(profileName);
            docs = ES_UTILS.getStopwords(key);
        } catch (Exception e) {
            return getErrorMessage("Unable to get stopword(s): " + e.getMessage());
        }
        return StopwordsDocUtils.buildStopwordsResponse(docs);
    }

    /**
     * The profile and stopword are parsed into one document; on success only that document's key
     * is reloaded.
     */
    private static XContentBuilder getBuilderForDeleteRequest(String profileName, String stopword) throws IOException {
        StopwordsDoc doc;
        try {
            doc = StopwordsDocUtils.parseDeleteRequest(profileName, stopword);
        } catch (Exception e) {
            return getErrorMessage("Unable to delete stopword: " + e.getMessage());
        }
        if (ES_UTILS.deleteStopword(doc)) {
            return getAcknowledgement(doc.getKey());
        }
        return getErrorMessage("Unable to delete stopword");
    }

    private static XContentBuilder getBuilderForRefresh() throws IOException {
        List<String> keys;
        try {
            Map<String, Object> data = ES_UTILS.getMasterRecordData();
            // "keys" in the master record lists every stopword key; each key's lines are reloaded
            // into the hook before the version is bumped.
            keys = (List<String>) data.get("keys");
            for (String key : keys) {
                List<TSVFile.Line> lines = ES_UTILS.getAllStopwords(key);
                HOOK.addData(key, lines);
            }
            if (ES_UTILS.incrementVersionOnMasterRecord()) {
                // "sequence" is cast to int, so a non-Integer value throws and is reported as an
                // internal error.
                int version = (int) ES_UTILS.getMasterRecordData().get("sequence");
                HOOK.setMasterVersion(version);
            }
        } catch (Exception e) {
            return getErrorMessage("Internal error: " + e.getMessage());
        }
        // Acknowledged only when the hook's changed-key count equals the number of keys listed;
        // for example, three keys listed and three changed gives true.
        if (HOOK.getChangedKeys().size() == keys.size()) {
            return getAcknowledgement();
        }
        return getErrorMessage("No stopword(s) exist");
    }

    /**
     * If the version bump returns false, the hook still holds the new lines but keeps its old
     * version, and the reply is still an acknowledgement.
     */
    private static XContentBuilder getAcknowledgement(String key) throws IOException {
        try {
            List<TSVFile.Line> lines = ES_UTILS.getAllStopwords(key);
            HOOK.addData(key, lines);
            if (ES_UTILS.incrementVersionOnMasterRecord()) {
                int version = (int) ES_UTILS.getMasterRecordData().get("sequence");
                HOOK.setMasterVersion(version);
            }
        } catch (Exception e) {
            return getErrorMessage("Internal error: " + e.getMessage());
        }
        return getAcknowledgement();
    }

    private static XContentBuilder getAcknowledgement() throws IOException {
        return XContentFactory.jsonBuilder()
                .startObject()
                .field("acknowledged", true)
                .endObject();
    }

    private static XContentBuilder getErrorMessage(String errorMessage) throws IOException {
        return XContentFactory.jsonBuilder()
                .startObject()
                .field("Message", errorMessage)
                .field("acknowledged", false)
                .endObject();
    }
}
