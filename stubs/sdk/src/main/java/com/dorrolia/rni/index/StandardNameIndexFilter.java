/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index;

import java.util.List;

/** How many first-pass hits to rescore. */
public final class StandardNameIndexFilter {
    private StandardNameIndexFilter() {
    }

    /** @return the best first-pass score times the restriction: hits scoring less are not rescored */
    public static double calcScoreToCheck(List<Double> queryScores, double scoreToRescoreRestriction) {
        double best = 0;
        for (double score : queryScores) {
            best = Math.max(best, score);
        }
        return best * scoreToRescoreRestriction;
    }

    /**
     * @return how many of the top first-pass hits to rescore: the allowed share of the window, and no more than
     *     the number of times the query's keys occur in the index, since no other hit can share a key; at least 1
     */
    public static int getNumToCheck(int topN, double windowSizeAllowance, List<TermStat> termStats) {
        long occurrences = 0;
        for (TermStat stat : termStats) {
            occurrences += Math.max(0, stat.getTotalTermFreq());
        }
        long numToCheck = (long) Math.ceil(topN * windowSizeAllowance);
        return (int) Math.max(1, Math.min(numToCheck, occurrences));
    }
}
