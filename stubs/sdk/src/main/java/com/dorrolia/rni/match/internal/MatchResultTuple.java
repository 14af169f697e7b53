/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.internal;

/** An alignment of the tokens [leftIndex0, leftIndex1) with [rightIndex0, rightIndex1). */
public class MatchResultTuple {
    private final double originalScore;
    private final double packingScore;
    private final double score;
    private final String reason;
    private final int leftIndex0;
    private final int leftIndex1;
    private final int rightIndex0;
    private final int rightIndex1;

    public MatchResultTuple(double originalScore, double packingScore, double score, String reason,
                            int leftIndex0, int leftIndex1, int rightIndex0, int rightIndex1) {
        this.originalScore = originalScore;
        this.packingScore = packingScore;
        this.score = score;
        this.reason = reason;
        this.leftIndex0 = leftIndex0;
        this.leftIndex1 = leftIndex1;
        this.rightIndex0 = rightIndex0;
        this.rightIndex1 = rightIndex1;
    }

    public double getOriginalScore() {
        return originalScore;
    }

    public double getPackingScore() {
        return packingScore;
    }

    public double getScore() {
        return score;
    }

    public String getReason() {
        return reason;
    }

    public int getLeftIndex0() {
        return leftIndex0;
    }

    public int getLeftIndex1() {
        return leftIndex1;
    }

    public int getRightIndex0() {
        return rightIndex0;
    }

    public int getRightIndex1() {
        return rightIndex1;
    }
}
