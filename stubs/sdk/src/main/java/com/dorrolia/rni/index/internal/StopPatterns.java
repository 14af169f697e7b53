/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index.internal;

import com.dorrolia.names.util.DataFileHook;

/** The stop patterns removed from names. */
public final class StopPatterns {
    private StopPatterns() {
    }

    public static void setDataFileHook(String key, DataFileHook hook) {
        throw new UnsupportedOperationException("Stop patterns are not in this SDK stand-in yet");
    }
}
