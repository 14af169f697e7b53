/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.date;

import com.dorrolia.rni.match.internal.Matchable;

import java.util.Objects;

/** A date of which the year, the month and the day may each be unknown. */
public class DateSpec implements Matchable {
    static final int UNSPECIFIED = Integer.MIN_VALUE;

    private final int year;
    private final int month;
    private final int day;

    DateSpec(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public boolean isYearSpecified() {
        return year != UNSPECIFIED;
    }

    public boolean isMonthSpecified() {
        return month != UNSPECIFIED;
    }

    public boolean isDaySpecified() {
        return day != UNSPECIFIED;
    }

    public boolean isCenturySpecified() {
        return isYearSpecified();
    }

    public String dataToString() {
        return toString();
    }

    public String[] asStringArray() {
        return new String[] {toString()};
    }

    public byte[] serialize() {
        throw new UnsupportedOperationException("Date serialization is not in this SDK stand-in yet");
    }

    public static DateSpec deserialize(byte[] bytes) {
        return deserialize(bytes, 0);
    }

    public static DateSpec deserialize(byte[] bytes, int offset) {
        throw new UnsupportedOperationException("Date serialization is not in this SDK stand-in yet");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateSpec && year == ((DateSpec) o).year && month == ((DateSpec) o).month
                && day == ((DateSpec) o).day;
    }

    @Override
    public int hashCode() {
        return Objects.hash(year, month, day);
    }

    /** @return the date as yyyy-MM-dd, with "??" for an unknown part */
    @Override
    public String toString() {
        return (isYearSpecified() ? String.format("%04d", year) : "????") + "-"
                + (isMonthSpecified() ? String.format("%02d", month) : "??") + "-"
                + (isDaySpecified() ? String.format("%02d", day) : "??");
    }
}
