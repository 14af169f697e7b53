/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.date.DateSpec;

/** Date similarity for plain date fields. */
public class DateScorer {
    public DateScorer() {
    }

    public double score(DateSpec a, DateSpec b) {
        throw new UnsupportedOperationException("Date matching is not in this SDK stand-in yet");
    }
}
