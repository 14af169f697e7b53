/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.internal;

import java.util.Collections;
import java.util.Map;

/** The result of matching two dates. */
public class DateMatchResult {
    public static final DateMatchResult ZERO = new DateMatchResult(0.0);

    private final double score;
    private final double preSwapPenaltyScore;
    private final double swapPenaltyFactor;
    private final double preFinalBiasScore;
    private final double finalBias;
    private final Map<String, Double> components;

    public DateMatchResult(double score) {
        this(score, score, 1.0, score, 0.0, Collections.emptyMap());
    }

    public DateMatchResult(double score, double preSwapPenaltyScore, double swapPenaltyFactor,
                           double preFinalBiasScore, double finalBias, Map<String, Double> components) {
        this.score = score;
        this.preSwapPenaltyScore = preSwapPenaltyScore;
        this.swapPenaltyFactor = swapPenaltyFactor;
        this.preFinalBiasScore = preFinalBiasScore;
        this.finalBias = finalBias;
        this.components = components;
    }

    public double getScore() {
        return score;
    }

    public String getType() {
        return "DATE";
    }

    public double getPreSwapPenaltyScore() {
        return preSwapPenaltyScore;
    }

    public double getSwapPenaltyFactor() {
        return swapPenaltyFactor;
    }

    public double getPreFinalBiasScore() {
        return preFinalBiasScore;
    }

    public double getFinalBias() {
        return finalBias;
    }

    public Map<String, Double> getComponents() {
        return components;
    }
}
