/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.MatchResult;

/** The match of one field of an address with one field of another. */
public class AddressFieldPairResult {
    private final String leftField;
    private final String rightField;
    private final MatchResult matchResult;

    public AddressFieldPairResult(String leftField, String rightField, MatchResult matchResult) {
        this.leftField = leftField;
        this.rightField = rightField;
        this.matchResult = matchResult;
    }

    public String getLeftField() {
        return leftField;
    }

    public String getRightField() {
        return rightField;
    }

    public MatchResult getMatchResult() {
        return matchResult;
    }
}
