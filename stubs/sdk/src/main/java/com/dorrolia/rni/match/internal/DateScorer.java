/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.rni.match.date.DateSpec;

/** Date similarity for plain date fields, with the standard parameters. */
public class DateScorer {
    public DateScorer() {
    }

    public double score(DateSpec a, DateSpec b) {
        return DateMatcher.match(a, b, ParameterUniverse.STANDARD).getScore();
    }
}
