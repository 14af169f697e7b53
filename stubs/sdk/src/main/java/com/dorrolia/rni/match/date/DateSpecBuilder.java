/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.date;

/** Builds a {@link DateSpec}; an empty builder makes the date with nothing specified. */
public class DateSpecBuilder {
    int year = DateSpec.UNSPECIFIED;
    int month = DateSpec.UNSPECIFIED;
    int day = DateSpec.UNSPECIFIED;

    public DateSpecBuilder() {
    }

    /** Reads the common textual forms of a date. */
    public static DateSpec dateFromString(String text) {
        throw new UnsupportedOperationException("Date parsing is not in this SDK stand-in yet");
    }

    public DateSpecBuilder day(int day) {
        this.day = day;
        return this;
    }

    public DateSpecBuilder month(int month) {
        this.month = month;
        return this;
    }

    public DateSpecBuilder year(int year) {
        this.year = year;
        return this;
    }

    public DateSpec build() {
        return new DateSpec(year, month, day);
    }
}
