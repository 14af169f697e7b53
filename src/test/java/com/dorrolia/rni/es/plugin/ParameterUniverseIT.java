/*
 * Drives the parameter universe endpoints end to end on one universe, u1: it creates and updates
 * settings, reads them back, has invalid settings rejected, then deletes them step by step until
 * refresh reports that no universe is left. Each count and value it checks depends on the calls
 * before it, so the steps must keep their order.
 */
package com.dorrolia.rni.es.plugin;

import java.util.Map;

/**
 * The parameter universe endpoints. The master record of the parameters index outlives the index for the node's
 * life, so all of it is one test.
 */
public class ParameterUniverseIT extends DynamicConfigurationIntegTestCase {

    /**
     * The whole answer is the failure message, so a rejected call shows its reason.
     */
    private void assertAcknowledged(String method, String path, String body) throws Exception {
        Map<String, Object> answer = answer(method, path, body);
        assertEquals(answer.toString(), Boolean.TRUE, answer.get("acknowledged"));
    }

    /**
     * Error answers carry their text under "Message"; a successful answer gives null here.
     */
    private String message(String method, String path, String body) throws Exception {
        return (String) answer(method, path, body).get("Message");
    }

    public void testUniverseLifecycle() throws Exception {
        String universe = "/rni_plugin/_parameter_universe";
        assertAcknowledged("POST", universe, "{\"name\":\"u1/any\",\"parameters\":{\"initialsScore\":\"0.5\",\"finalBias\":\"0.1\"}}");
        // The flat form puts a parameter beside the name instead of under "parameters"; the test
        // expects both forms to be accepted.
        assertAcknowledged("POST", universe, "{\"name\":\"u1/eng_spa\",\"initialsScore\":\"0.6\"}");
        assertAcknowledged("POST", universe + "/_update", "{\"name\":\"u1/any\",\"parameters\":{\"initialsScore\":\"0.55\"}}");
        // Here the universe comes from the path, and the profile and parameter from the param
        // query value.
        assertAcknowledged("POST", universe + "/u1/_update?param=eng_spa.initialsScore&value=0.65", null);

        // The updates replace values without adding settings, so u1 holds three:
        // any.initialsScore, any.finalBias and eng_spa.initialsScore.
        assertEquals(3, jsonList("GET", universe + "/u1").size());
        assertEquals(1, jsonList("GET", universe + "/u1/eng_spa").size());
        Map<String, Object> one = json("GET", universe + "/u1/any.initialsScore", null);
        // The 0.55 set on update replaces the 0.5 that the universe was created with.
        assertEquals("0.55", one.get("param_value"));
        assertEquals("Parameter nope in universe u1 and profile any not found", message("GET", universe + "/u1/any.nope", null));
        assertEquals("No parameters found for universe u9", message("GET", universe + "/u9", null));

        assertTrue(message("POST", universe, "{\"name\":\"u1/any\",\"nope\":\"1\"}").contains("Unknown parameter: nope"));
        assertTrue(message("POST", universe, "{\"name\":\"u1/any\",\"initialsScore\":\"high\"}").contains("Invalid value"));

        // Deleting one parameter and then a whole profile takes the count from 3 to 2 and then to
        // 1.
        assertAcknowledged("DELETE", universe + "/u1/any.finalBias", null);
        assertEquals(2, jsonList("GET", universe + "/u1").size());
        assertAcknowledged("DELETE", universe + "/u1/eng_spa", null);
        assertEquals(1, jsonList("GET", universe + "/u1").size());
        assertAcknowledged("POST", universe + "/_refresh", null);
        assertAcknowledged("DELETE", universe + "/u1", null);
        // Once the last universe is deleted, refresh answers a message instead of an
        // acknowledgement.
        assertEquals("No parameter universes exist", message("POST", universe + "/_refresh", null));
    }
}
