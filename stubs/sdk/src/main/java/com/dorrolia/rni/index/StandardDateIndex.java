/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index;

import com.dorrolia.rni.index.internal.DateFieldSpec;
import com.dorrolia.rni.index.internal.IndexFields;
import com.dorrolia.rni.index.internal.QuerySpec;
import com.dorrolia.rni.match.date.DateSpec;

import java.util.ArrayList;
import java.util.List;

/** The index keys of dates: the stored date and its year, month and day. */
public final class StandardDateIndex {
    private StandardDateIndex() {
    }

    /** @return a query for the dates with the same known year, month and day */
    public static QuerySpec buildQuerySpec(DateIndexQuery query) {
        QuerySpec spec = new QuerySpec();
        DateSpec date = query.getDate();
        if (date.isYearSpecified()) {
            spec.add(IndexFields.DATE_YEAR, Integer.toString(date.getYear()));
        }
        if (date.isMonthSpecified()) {
            spec.add(IndexFields.DATE_MONTH, Integer.toString(date.getMonth()));
        }
        if (date.isDaySpecified()) {
            spec.add(IndexFields.DATE_DAY, Integer.toString(date.getDay()));
        }
        return spec;
    }

    public static List<DateFieldSpec> deriveFieldsForDate(DateSpec date) {
        List<DateFieldSpec> fields = new ArrayList<>();
        fields.add(new DateFieldSpec(IndexFields.DATE_STORE, date.serialize()));
        if (date.isYearSpecified()) {
            fields.add(new DateFieldSpec(IndexFields.DATE_YEAR, date.getYear()));
        }
        if (date.isMonthSpecified()) {
            fields.add(new DateFieldSpec(IndexFields.DATE_MONTH, date.getMonth()));
        }
        if (date.isDaySpecified()) {
            fields.add(new DateFieldSpec(IndexFields.DATE_DAY, date.getDay()));
        }
        return fields;
    }
}
