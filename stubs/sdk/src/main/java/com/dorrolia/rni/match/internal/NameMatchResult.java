/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.SpanMatch;

import java.util.List;

/** The detailed result of matching two names. */
public class NameMatchResult extends SimpleMatchResult implements MatchResult {
    private final double avgLeft;
    private final double avgRight;
    private final List<SpanMatch> spanMatches;
    private final List<MatchResultAnnotation> annotations;
    private final List<MatchResultToken> leftTokens;
    private final List<MatchResultToken> rightTokens;
    private final List<MatchResultTuple> finalTuples;
    private final List<MatchResultTuple> otherTuples;
    private final String debugInfo;

    NameMatchResult(double score, double avgLeft, double avgRight, List<SpanMatch> spanMatches,
                    List<MatchResultAnnotation> annotations, List<MatchResultToken> leftTokens,
                    List<MatchResultToken> rightTokens, List<MatchResultTuple> finalTuples,
                    List<MatchResultTuple> otherTuples, String debugInfo) {
        super(score);
        this.avgLeft = avgLeft;
        this.avgRight = avgRight;
        this.spanMatches = spanMatches;
        this.annotations = annotations;
        this.leftTokens = leftTokens;
        this.rightTokens = rightTokens;
        this.finalTuples = finalTuples;
        this.otherTuples = otherTuples;
        this.debugInfo = debugInfo;
    }

    @Override
    public String getType() {
        return "NAME";
    }

    @Override
    public double getAvgMatchedTokenLMBinLeft() {
        return avgLeft;
    }

    @Override
    public double getAvgMatchedTokenLMBinRight() {
        return avgRight;
    }

    @Override
    public List<SpanMatch> getSpanMatches() {
        return spanMatches;
    }

    @Override
    public List<MatchResultAnnotation> getAnnotations() {
        return annotations;
    }

    @Override
    public List<MatchResultToken> getLeftTokens() {
        return leftTokens;
    }

    @Override
    public List<MatchResultToken> getRightTokens() {
        return rightTokens;
    }

    @Override
    public List<MatchResultTuple> getFinalTuples() {
        return finalTuples;
    }

    @Override
    public List<MatchResultTuple> getOtherTuples() {
        return otherTuples;
    }

    @Override
    public String getDebugInfo() {
        return debugInfo;
    }
}
