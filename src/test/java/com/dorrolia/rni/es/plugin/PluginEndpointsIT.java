/*
 * Checks that the node runs with the plugin and that its fixed endpoints answer: the version as
 * plain text, the parameters file as typed settings, and a refusal from each dynamic configuration
 * endpoint while those endpoints are disabled.
 */
package com.dorrolia.rni.es.plugin;

import com.dorrolia.rni.es.RNIIntegTestCase;

import java.util.Map;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;

public class PluginEndpointsIT extends RNIIntegTestCase {

    public void testNodeStartsWithThePlugin() throws Exception {
        Map<String, Object> nodes = json("GET", "/_nodes/plugins", null);
        String plugins = nodes.get("nodes").toString();
        // The string form of the node info must hold the plugin class name.
        assertTrue(plugins, plugins.contains(RNIPlugin.class.getName()));
    }

    public void testGetVersion() throws Exception {
        Response response = call("GET", "/people/rni_plugin/_get_version", null);
        assertTrue(response.getEntity().getContentType().getValue().startsWith("text/plain"));
        // The whole body must be exactly "rosette_sdk_version: " followed by three numbers
        // separated by dots.
        assertTrue(EntityUtils.toString(response.getEntity()).matches("rosette_sdk_version: \\d+\\.\\d+\\.\\d+"));
    }

    @SuppressWarnings("unchecked")
    public void testGetSettingsReadsTheParametersFileTyped() throws Exception {
        // The settings are keyed by profile. Booleans must come back as JSON booleans, not as
        // strings.
        Map<String, Object> settings = json("GET", "/people/rni_plugin/_get_settings", null);
        Map<String, Object> any = (Map<String, Object>) settings.get("any");
        assertEquals(Boolean.FALSE, any.get("enableDynamicConfigurationEndpoints"));
        assertEquals(Boolean.FALSE, any.get("allowNullValue"));
        assertEquals("rni/data/stop_patterns", any.get("stopPatternsPath"));
    }

    public void testDynamicConfigurationEndpointsAreDisabledByDefault() throws Exception {
        // Covers one route of each kind: universe create and read, stopwords refresh and overrides
        // read. Each must refuse, as enableDynamicConfigurationEndpoints is false.
        for (String[] route : new String[][] {{"POST", "/rni_plugin/_parameter_universe"}, {"GET", "/rni_plugin/_parameter_universe/u1"},
                {"POST", "/rni_plugin/_stopwords/_refresh"}, {"GET", "/rni_plugin/_overrides/tokens_eng_spa"}}) {
            Map<String, Object> answer = answer(route[0], route[1], null);
            assertTrue(answer.toString(), ((String) answer.get("Message")).contains("This endpoint has been disabled"));
        }
    }
}
