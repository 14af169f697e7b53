/*
 * Serves Elasticsearch REST calls that create, read, update, delete and refresh stored parameter
 * universes, their profiles and single parameters. prepareRequest reads the path and query values
 * and any body parser on the request thread, then runs the work off the network thread. There it
 * binds a REST client to the shared ES_UTILS, makes sure the parameter index exists, and
 * dispatches on HTTP method and path to one builder per operation. Each successful change passes
 * through acknowledgeChange, which bumps the master record's version before answering. Every reply
 * is a JSON object with an "acknowledged" flag, and error replies also carry a "Message" field.
 */
package com.dorrolia.rni.es.plugin;

import com.dorrolia.names.parameters.internal.ParameterException;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.es.endpoints.ElasticsearchEndpointUtils;
import com.dorrolia.rni.es.parameters.ElasticsearchParameterUtils;
import com.dorrolia.rni.es.parameters.ParameterHook;
import com.dorrolia.rni.es.parameters.ParameterIndex;
import com.dorrolia.rni.es.parameters.ParameterIndexUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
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
 * Handles the parameter universe rest requests.
 */
public class RestParameterUniverseAction extends BaseRestHandler {
    /**
     * Shared by all requests: each request binds a client with setRestClient before any other
     * call, and the finally block in prepareRequest releases it again.
     */
    private static final ElasticsearchParameterUtils ES_UTILS = new ElasticsearchParameterUtils();
    private static final ParameterHook HOOK = new ParameterHook();
    /**
     * Read once when the class loads; enableDynamicConfigurationEndpoints controls both hook
     * registration in the constructor and whether any request is served.
     */
    private static final RNIPlugin.Params PARAM =
            ParameterProfile.getStaticParameterSet(RNIPlugin.Params.class);
    private static final List<Route> ROUTES = new ArrayList<>();

    static {
        // Dispatch looks for "_update" and "_refresh" in the path, while universeName and
        // profileName come from the templates; "param" and "value" are query parameters only.
        ROUTES.add(new Route(Method.POST, "rni_plugin/_parameter_universe/_refresh"));
        ROUTES.add(new Route(Method.POST, "rni_plugin/_parameter_universe"));
        ROUTES.add(new Route(Method.POST, "rni_plugin/_parameter_universe/_update"));
        ROUTES.add(new Route(Method.POST, "rni_plugin/_parameter_universe/{universeName}/_update"));
        ROUTES.add(new Route(Method.GET, "rni_plugin/_parameter_universe/{universeName}"));
        ROUTES.add(new Route(Method.GET, "rni_plugin/_parameter_universe/{universeName}/{profileName}"));
        ROUTES.add(new Route(Method.DELETE, "rni_plugin/_parameter_universe/{universeName}"));
        ROUTES.add(new Route(Method.DELETE, "rni_plugin/_parameter_universe/{universeName}/{profileName}"));
    }

    /**
     * Registers the parameter hook when the dynamic configuration endpoints are enabled.
     */
    @Inject
    public RestParameterUniverseAction(Settings settings) {
        // The hook is first configured from the node settings and only then installed as
        // ParameterProfile's config hook; with the flag off, nothing is registered.
        if (PARAM.enableDynamicConfigurationEndpoints) {
            HOOK.updateRestClientConfiguration(settings);
            ParameterProfile.setConfigHook(HOOK);
        }
    }

    @Override
    public List<Route> routes() {
        return ROUTES;
    }

    @Override
    public String getName() {
        return "rni_parameter_universe_action";
    }

    /**
     * Reading every parameter here, before the returned consumer runs, marks them consumed, so
     * BaseRestHandler does not reject them as unrecognized.
     */
    protected RestChannelConsumer prepareRequest(RestRequest request, final NodeClient nodeClient) throws IOException {
        final String universeName = request.param("universeName");
        final String profileName = request.param("profileName");
        final String param = request.param("param");
        final String value = request.param("value");
        XContentParser xContentParser = null;
        // A body parser is made only when there is content; otherwise the body-based POST builder
        // receives null.
        if (request.contentLength() > 0) {
            xContentParser = request.contentParser();
        }
        // An effectively final copy, needed so the lambda can capture the parser and close it in
        // the finally block.
        XContentParser finalXContentParser = xContentParser;
        return channel -> ElasticsearchEndpointUtils.runOffNetworkThread(nodeClient, channel, () -> {
            try {
                // Must run before any other ES_UTILS call in this request, since the index calls
                // below use this client.
                ES_UTILS.setRestClient(request);
                if (!PARAM.enableDynamicConfigurationEndpoints) {
                    channel.sendResponse(new BytesRestResponse(RestStatus.INTERNAL_SERVER_ERROR,
                            getErrorMessage("Internal error: This endpoint has been disabled, you can enable it by setting " +
                                    "'enableDynamicConfigurationEndpoints' parameter to true.")));
                } else if (ES_UTILS.createParameterIndex()) {
                    // Reached only after createParameterIndex returns true; a false result is
                    // answered with 500 and "Internal error".
                    switch (request.method()) {
                        case DELETE:
                            // Builder errors are still sent with status OK; only the outer
                            // branches and the catch blocks use 500.
                            channel.sendResponse(new BytesRestResponse(RestStatus.OK,
                                    getBuilderForDeleteRequest(profileName, universeName)));
                            break;
                        case GET:
                            channel.sendResponse(new BytesRestResponse(RestStatus.OK,
                                    getBuilderForGetRequest(profileName, universeName)));
                            break;
                        case POST:
                            // Checked in this order: POST .../u/_update?param=p.x&value=v updates
                            // one parameter; a path with "_refresh" refreshes; anything else,
                            // including "_update" without both query values, parses the body, and
                            // the update flag chooses update over create.
                            if (request.path().contains("_update") && param != null && value != null) {
                                channel.sendResponse(new BytesRestResponse(RestStatus.OK,
                                        getBuilderForUpdatePostRequest(universeName, param, value)));
                            } else if (request.path().contains("_refresh")) {
                                channel.sendResponse(new BytesRestResponse(RestStatus.OK, getBuilderForRefresh()));
                            } else {
                                channel.sendResponse(new BytesRestResponse(RestStatus.OK,
                                        getBuilderForPostRequest(finalXContentParser, request.path().contains("_update"))));
                            }
                            break;
                        default:
                            channel.sendResponse(new BytesRestResponse(RestStatus.INTERNAL_SERVER_ERROR,
                                    getErrorMessage("Incorrect request")));
                    }
                } else {
                    channel.sendResponse(new BytesRestResponse(RestStatus.INTERNAL_SERVER_ERROR,
                            getErrorMessage("Internal error")));
                }
            } catch (ParameterException e) {
                // Parameter errors report their localized message; any other exception reports its
                // cause when there is one, and the exception itself otherwise.
                channel.sendResponse(new BytesRestResponse(RestStatus.INTERNAL_SERVER_ERROR,
                        getErrorMessage("Error handling parameter request: " + e.getLocalizedMessage())));
            } catch (Exception ex) {
                channel.sendResponse(new BytesRestResponse(RestStatus.INTERNAL_SERVER_ERROR,
                        getErrorMessage("Exception occurred: " + (ex.getCause() != null ? ex.getCause() : ex))));
            } finally {
                // Runs after the response has been sent, on success and failure alike.
                ES_UTILS.closeRestHighLevelClient();
                IOUtils.closeWhileHandlingException(finalXContentParser);
            }
        });
    }

    /**
     * The period is escaped because split takes a regex; "p.x.y" gives three pieces, and "p."
     * gives just ["p"] because split drops trailing empty strings.
     */
    private static String[] splitAtPeriod(String profileAndName) {
        return profileAndName.split("\\.");
    }

    private static XContentBuilder getBuilderForRefresh() throws IOException {
        List<ParameterIndex> parameterIndices = ES_UTILS.getAllParameters();
        // Succeeds only when at least one parameter exists; the acknowledgement then bumps the
        // master version so the change gets recorded.
        if (parameterIndices.size() > 0) {
            return acknowledgeChange();
        }
        return getErrorMessage("No parameter universes exist");
    }

    /**
     * No profile segment returns the whole universe; "p.x" returns one parameter, so universe "u"
     * and "p.x" call getParameter("u/p", "x"); a plain "p" returns every parameter under "u/p".
     */
    private static XContentBuilder getBuilderForGetRequest(String profileAndName, String universeName) throws IOException {
        if (Strings.isNullOrEmpty(profileAndName)) {
            List<ParameterIndex> params;
            try {
                params = ES_UTILS.getParametersFor(universeName);
            } catch (Exception e) {
                return getErrorMessage("Unable to get parameters: " + e.getMessage());
            }
            if (params.isEmpty()) {
                return getErrorMessage(String.format("No parameters found for universe %s", universeName));
            }
            return ParameterIndexUtils.buildParametersResponse(params);
        }
        String[] profileAndNamePieces = splitAtPeriod(profileAndName);
        if (profileAndNamePieces.length > 1) {
            ParameterIndex param;
            try {
                param = ES_UTILS.getParameter(universeName + "/" + profileAndNamePieces[0], profileAndNamePieces[1]);
            } catch (Exception e) {
                return getErrorMessage("Unable to get parameter: " + e.getMessage());
            }
            // A result without a parameter name counts as not found, the same as null.
            if (param == null || param.getParameterName() == null) {
                return getErrorMessage(String.format("Parameter %s in universe %s and profile %s not found",
                        profileAndNamePieces[1], universeName, profileAndNamePieces[0]));
            }
            return ParameterIndexUtils.buildParameterIndex(param);
        }
        List<ParameterIndex> params;
        try {
            params = ES_UTILS.getParametersFor(universeName + "/" + profileAndNamePieces[0]);
        } catch (Exception e) {
            return getErrorMessage("Unable to get parameters: " + e.getMessage());
        }
        if (params.isEmpty()) {
            return getErrorMessage(String.format("No parameters found for universe %s and profile %s", universeName,
                    profileAndNamePieces[0]));
        }
        return ParameterIndexUtils.buildParametersResponse(params);
    }

    private static XContentBuilder getBuilderForUpdatePostRequest(String universeName, String param, String value)
            throws IOException, ParameterException {
        // Exactly one period is required: "p.x" is accepted, while "x" or "p.x.y" get an error
        // reply.
        String[] fullParam = splitAtPeriod(param);
        if (fullParam.length != 2) {
            return getErrorMessage("Incorrect request format");
        }
        // The first piece is the profile and goes into the "universe/profile" key; the second is
        // the parameter name.
        ParameterIndex reqParam = new ParameterIndex(fullParam[1], universeName + "/" + fullParam[0]);
        reqParam.setParameterValue(value);
        if (ES_UTILS.updateParameter(reqParam)) {
            return acknowledgeChange();
        }
        return getErrorMessage(String.format("Parameter %s does not exist in universe %s", fullParam[0], fullParam[1]));
    }

    private static XContentBuilder getBuilderForPostRequest(XContentParser xContentParser, boolean update)
            throws IllegalArgumentException, IOException, ParameterException {
        // The body is parsed into a list first; parse errors propagate to prepareRequest's catch
        // blocks and are answered with 500.
        List<ParameterIndex> parameterIndices = ParameterIndexUtils.parseUniverseParameters(xContentParser);
        if (update) {
            if (ES_UTILS.updateListOfParameters(parameterIndices)) {
                return acknowledgeChange();
            } else {
                return getErrorMessage("Unable to update parameters");
            }
        } else {
            if (ES_UTILS.createListOfParameters(parameterIndices)) {
                return acknowledgeChange();
            } else {
                return getErrorMessage("Unable to update parameters");
            }
        }
    }

    /**
     * Without a profile segment the whole universe is deleted; "p.x" deletes parameter x under
     * "u/p"; a plain "p" deletes profile "u/p".
     */
    private static XContentBuilder getBuilderForDeleteRequest(String profileName, String universeName) throws IOException {
        if (Strings.isNullOrEmpty(profileName)) {
            try {
                if (ES_UTILS.deleteParameterProfile(universeName)) {
                    return acknowledgeChange();
                }
                return getErrorMessage("Unable to delete parameter universe " + universeName);
            } catch (Exception e) {
                return getErrorMessage("Unable to delete parameter universe: " + e.getMessage());
            }
        }
        String[] profileAndNamePieces = splitAtPeriod(profileName);
        if (profileAndNamePieces.length > 1) {
            ParameterIndex param = new ParameterIndex(profileAndNamePieces[1],
                    universeName + "/" + profileAndNamePieces[0]);
            try {
                if (ES_UTILS.deleteParameter(param)) {
                    return acknowledgeChange();
                }
                return getErrorMessage(String.format("Unable to delete parameter %s in universe %s for profile %s",
                        profileAndNamePieces[1], universeName, profileAndNamePieces[0]));
            } catch (Exception e) {
                return getErrorMessage("Unable to delete parameter universe: " + e.getMessage());
            }

        }
        try {
            if (ES_UTILS.deleteParameterProfile(universeName + "/" + profileName)) {
                return acknowledgeChange();
            }
            return getErrorMessage(String.format("Unable to delete parameter profile %s for universe %s", profileName,
                    universeName));
        } catch (Exception e) {
            return getErrorMessage("Unable to delete parameter universe: " + e.getMessage());
        }
    }

    /**
     * The change is already stored when this runs, so a failed version bump reports an error and
     * asks the client to send _refresh so the bump is tried again.
     */
    private static XContentBuilder acknowledgeChange() throws IOException {
        try {
            if (!ES_UTILS.incrementVersionOnMasterRecord()) {
                return getErrorMessage("Unable to record index change.  Submit a _refresh request to try again.");
            }
        } catch (Exception e) {
            return getErrorMessage("internal error: " + e.getMessage());
        }
        return getAcknowledgement();
    }

    private static XContentBuilder getAcknowledgement() throws IOException {
        return XContentFactory.jsonBuilder()
                .startObject()
                .field("acknowledged", true)
                .endObject();
    }

    /**
     * Shared error shape: a "Message" text plus "acknowledged": false.
     */
    private static XContentBuilder getErrorMessage(String errorMessage) throws IOException {
        return XContentFactory.jsonBuilder()
                .startObject()
                .field("Message", errorMessage)
                .field("acknowledged", false)
                .endObject();
    }
}
