/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.internal;

import org.apache.commons.text.similarity.LevenshteinDistance;

/** String similarity. */
public final class StringUtils {
    private StringUtils() {
    }

    /** @return 1 - edit distance / length of the longer string; 1 for two empty strings */
    public static double levenshteinSimilarity(String a, String b) {
        int longer = Math.max(a.length(), b.length());
        return longer == 0 ? 1.0 : 1.0 - (double) LevenshteinDistance.getDefaultInstance().apply(a, b) / longer;
    }
}
