/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.SpanMatch;

import java.util.Collections;
import java.util.List;

/** A name match result that has only a score. */
public class SimpleMatchResult implements MatchResult {
    private final double score;

    public SimpleMatchResult(double score) {
        this.score = score;
    }

    @Override
    public double getScore() {
        return score;
    }

    @Override
    public String getType() {
        return "SIMPLE";
    }

    @Override
    public double getAvgMatchedTokenLMBinLeft() {
        return 0;
    }

    @Override
    public double getAvgMatchedTokenLMBinRight() {
        return 0;
    }

    @Override
    public List<SpanMatch> getSpanMatches() {
        return Collections.emptyList();
    }

    @Override
    public List<MatchResultAnnotation> getAnnotations() {
        return Collections.emptyList();
    }

    @Override
    public List<MatchResultToken> getLeftTokens() {
        return Collections.emptyList();
    }

    @Override
    public List<MatchResultToken> getRightTokens() {
        return Collections.emptyList();
    }

    @Override
    public List<MatchResultTuple> getFinalTuples() {
        return Collections.emptyList();
    }

    @Override
    public List<MatchResultTuple> getOtherTuples() {
        return Collections.emptyList();
    }

    @Override
    public String getDebugInfo() {
        return "";
    }
}
