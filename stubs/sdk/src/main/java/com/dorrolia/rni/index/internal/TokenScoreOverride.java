/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index.internal;

import com.dorrolia.names.util.DataFileHook;

/** Token pairs whose similarity is set by data. */
public final class TokenScoreOverride {
    private TokenScoreOverride() {
    }

    public static void setDataFileHook(String key, DataFileHook hook) {
        throw new UnsupportedOperationException("Token overrides are not in this SDK stand-in yet");
    }
}
