/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.MatchResult;

/** A view of a name match result that serializes to JSON. */
public final class MatchResultAdapter {
    private MatchResultAdapter() {
    }

    public static Object marshal(MatchResult result) {
        throw new UnsupportedOperationException("Name matching is not in this SDK stand-in yet");
    }
}
