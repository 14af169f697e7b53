/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.MatchResult;

import java.util.LinkedHashMap;
import java.util.Map;

/** A view of a name match result that serializes to JSON. */
public final class MatchResultAdapter {
    private MatchResultAdapter() {
    }

    public static Object marshal(MatchResult result) {
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("score", result.getScore());
        view.put("type", result.getType());
        view.put("leftTokens", result.getLeftTokens());
        view.put("rightTokens", result.getRightTokens());
        view.put("spanMatches", result.getSpanMatches());
        view.put("finalTuples", result.getFinalTuples());
        view.put("otherTuples", result.getOtherTuples());
        view.put("annotations", result.getAnnotations());
        view.put("debugInfo", result.getDebugInfo());
        return view;
    }
}
