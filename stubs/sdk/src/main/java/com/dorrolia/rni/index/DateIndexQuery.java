/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index;

import com.dorrolia.rni.match.date.DateSpec;

/** A request for the candidates of one date. */
public class DateIndexQuery {
    private final DateSpec date;

    public DateIndexQuery(DateSpec date) {
        this.date = date;
    }

    public DateSpec getDate() {
        return date;
    }
}
