/*
 * Builds a REST response whose body is the SDK version as one line of UTF-8 plain text with status
 * OK. The version is looked up once, in the constructor, so content() only formats the stored
 * string.
 */
package com.dorrolia.rni.es.plugin;

import com.dorrolia.rnt.RNTEnvironment;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.elasticsearch.SpecialPermission;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;

/**
 * Stash the version in the constructor and return it as plain text.
 */
class GetVersionResponse extends RestResponse {
    /**
     * The SDK version reported to the caller.
     */
    private String version;

    GetVersionResponse() {
        // Under a security manager the caller must hold SpecialPermission first; doPrivileged then
        // runs the version lookup with this code's own permissions rather than those of its
        // callers.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        version = AccessController.doPrivileged( (PrivilegedAction<String>) () ->
                new RNTEnvironment().getVersion());
    }

    @Override
    public String contentType() {
        return "text/plain; charset=UTF-8";
    }

    @Override
    public BytesReference content() {
        // For version 1.2 the body reads "rosette_sdk_version: 1.2".
        return new BytesArray("rosette_sdk_version: " + this.version);
    }

    @Override
    public RestStatus status() {
        return RestStatus.OK;
    }
}
