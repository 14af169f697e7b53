package com.dorrolia.rni.es.plugin;

import com.dorrolia.rni.es.RNIIntegTestCase;

import java.util.Map;

public class VerifyInstallationIT extends RNIIntegTestCase {

    public void testVerifiesAnIndexHoldingAName() throws Exception {
        call("PUT", "/people", "{\"mappings\":{\"properties\":{\"primary_name\":{\"type\":\"rni_name\"},"
                + "\"kids\":{\"type\":\"nested\",\"properties\":{\"name\":{\"type\":\"rni_name\"}}}}}}");
        indexDocs("people", "{\"primary_name\":\"John Smith\",\"kids\":[{\"name\":\"Jon Smith\"}]}");
        Map<String, Object> response = json("GET", "/people/rni_plugin/_verify_installation?rni-name-field=primary_name", null);
        assertEquals("true", response.get("mapping_correct"));
        assertEquals("true", response.get("rni_functional"));
        response = json("GET", "/people/rni_plugin/_verify_installation?rni-name-field=kids.name", null);
        assertEquals("true", response.get("rni_functional"));
    }

    public void testErrors() throws Exception {
        call("PUT", "/empty", "{\"mappings\":{\"properties\":{\"n\":{\"type\":\"rni_name\"},\"k\":{\"type\":\"keyword\"}}}}");
        assertEquals(400, failure("GET", "/empty/rni_plugin/_verify_installation?rni-name-field=missing", null));
        assertEquals(500, failure("GET", "/empty/rni_plugin/_verify_installation?rni-name-field=k", null));
        assertEquals(500, failure("GET", "/empty/rni_plugin/_verify_installation?rni-name-field=n", null));
    }
}
