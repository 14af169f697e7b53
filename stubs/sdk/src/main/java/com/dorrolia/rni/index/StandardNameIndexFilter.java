/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index;

import java.util.List;

/** How many first-pass hits to rescore. */
public final class StandardNameIndexFilter {
    private StandardNameIndexFilter() {
    }

    public static double calcScoreToCheck(List<Double> queryScores, double scoreToRescoreRestriction) {
        throw new UnsupportedOperationException("Rescore windows are not in this SDK stand-in yet");
    }

    public static int getNumToCheck(int topN, double windowSizeAllowance, List<TermStat> termStats) {
        throw new UnsupportedOperationException("Rescore windows are not in this SDK stand-in yet");
    }
}
