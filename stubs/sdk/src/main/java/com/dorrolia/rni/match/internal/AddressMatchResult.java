/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.internal;

import java.util.ArrayList;
import java.util.List;

/** The result of matching two addresses, field by field. */
public class AddressMatchResult {
    private final double score;
    private final List<MatchResultAnnotation> annotations;
    private final List<AddressFieldPairResult> addressFieldPairResults;

    public AddressMatchResult() {
        this(0.0, new ArrayList<>(), new ArrayList<>());
    }

    public AddressMatchResult(double score, List<MatchResultAnnotation> annotations,
                              List<AddressFieldPairResult> addressFieldPairResults) {
        this.score = score;
        this.annotations = annotations;
        this.addressFieldPairResults = addressFieldPairResults;
    }

    public double getScore() {
        return score;
    }

    public String getType() {
        return "ADDRESS";
    }

    public List<MatchResultAnnotation> getAnnotations() {
        return annotations;
    }

    public List<AddressFieldPairResult> getAddressFieldPairResults() {
        return addressFieldPairResults;
    }
}
