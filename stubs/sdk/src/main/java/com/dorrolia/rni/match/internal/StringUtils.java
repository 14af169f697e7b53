/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.internal;

/** String similarity. */
public final class StringUtils {
    private StringUtils() {
    }

    public static double levenshteinSimilarity(String a, String b) {
        throw new UnsupportedOperationException("String similarity is not in this SDK stand-in yet");
    }
}
