/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index;

import com.dorrolia.rni.index.internal.DateFieldSpec;
import com.dorrolia.rni.index.internal.QuerySpec;
import com.dorrolia.rni.match.date.DateSpec;

import java.util.List;

/** The index keys of dates. */
public final class StandardDateIndex {
    private StandardDateIndex() {
    }

    public static QuerySpec buildQuerySpec(DateIndexQuery query) {
        throw new UnsupportedOperationException("Date keys are not in this SDK stand-in yet");
    }

    public static List<DateFieldSpec> deriveFieldsForDate(DateSpec date) {
        throw new UnsupportedOperationException("Date keys are not in this SDK stand-in yet");
    }
}
