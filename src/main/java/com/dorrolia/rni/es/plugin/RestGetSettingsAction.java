/*
 * Serves GET requests for the RNI parameter settings as one JSON object keyed by profile.
 * prepareRequest gathers the settings into a flat key-to-value map, and
 * addParameterSettingsToXContent groups them by profile and writes each value with a type guessed
 * from its text. If writing throws IOException, the client gets a 500 response instead.
 */
package com.dorrolia.rni.es.plugin;

import com.dorrolia.names.parameters.internal.ParameterInstanceSetting;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;

/**
 * Return the parameter settings, grouped by profile.
 */
public class RestGetSettingsAction extends BaseRestHandler {
    private static final List<Route> ROUTES = new ArrayList<>();

    static {
        ROUTES.add(new Route(RestRequest.Method.GET, "/{index}/rni_plugin/_get_settings"));
    }
    @Override
    public List<Route> routes() {
        return RestGetSettingsAction.ROUTES;
    }

    @Override
    public String getName() {
        return "rni_get_settings_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient)
            throws IOException {
        // consume the index parameter so the request is not rejected.
        request.param("index");
        // The settings do not depend on the index named in the path, and they are flattened before
        // the consumer runs, so the consumer only formats.
        List<ParameterInstanceSetting> settings = ParameterProfile.getAllSettings(true, false);
        Map<String, String> settingsMap = ParameterUtils.settingsToMap(settings);

        return channel -> {
            XContentBuilder builder = channel.newBuilder();
            // On false the partly filled builder is dropped and a new builder goes out with the
            // 500 status.
            if (addParameterSettingsToXContent(builder, settingsMap)) {
                channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
            } else {
                channel.sendResponse(new BytesRestResponse(RestStatus.INTERNAL_SERVER_ERROR, channel.newBuilder()));
            }
        };
    }

    private boolean addParameterSettingsToXContent(XContentBuilder builder, Map<String, String> settingsMap) {

        try {
            // TreeMap writes profiles, "any" included, in alphabetical order, while parameters
            // inside a profile come from a HashMap in no fixed order; "any" appears even when
            // empty.
            Map<String, Map<String, String>> paramProfiles = new TreeMap<>();
            paramProfiles.put("any", new HashMap<>());

            for (Map.Entry<String, String> setting: settingsMap.entrySet()) {
                // Only keys with exactly one dot are split: "p1.threshold" goes to profile "p1" as
                // "threshold", while "threshold" or "a.b.c" go under "any" with the whole key; a
                // profile literally named "any" shares that bucket.
                String[] s = setting.getKey().split("\\.");
                if (s.length == 2) {
                    final String profile = s[0];
                    final String paramName = s[1];
                    final String paramValue = setting.getValue();
                    if (paramProfiles.containsKey(profile)) {
                        paramProfiles.get(profile).put(paramName, paramValue);
                    } else {
                        Map<String, String> params = new HashMap<>();
                        params.put(paramName, paramValue);
                        paramProfiles.put(profile, params);
                    }
                } else {
                    paramProfiles.get("any").put(setting.getKey(), setting.getValue());
                }
            }

            builder.startObject();
            for (Map.Entry<String, Map<String, String>> profile: paramProfiles.entrySet()) {
                builder.field(profile.getKey());
                builder.startObject();
                for (Map.Entry<String, String> param: profile.getValue().entrySet()) {
                    String paramName = param.getKey();
                    String paramValue = param.getValue();
                    if (paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false")) {
                        builder.field(paramName, Boolean.valueOf(paramValue));
                    } else if (paramValue.startsWith("[") && paramValue.endsWith("]")) {
                        String arrayStr = paramValue.substring(1, paramValue.length() - 1).trim();
                        builder.startArray(paramName);
                        if (!arrayStr.isEmpty()) {
                            for (String languageCode : arrayStr.split(",")) {
                                builder.value(languageCode.trim());
                            }
                        }
                        builder.endArray();
                    } else if (paramValue.matches("\\d+")) {
                        builder.field(paramName, new BigInteger(paramValue));
                    } else if (paramValue.matches("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?")) {
                        builder.field(paramName, Double.valueOf(paramValue));
                    } else {
                        builder.field(paramName, paramValue);
                    }
                }
                builder.endObject();
            }
            builder.endObject();
        } catch (IOException ex) {
            return false;
        }

        return true;
    }
}
