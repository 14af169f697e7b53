/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.date;

import com.dorrolia.rni.match.internal.Matchable;

import java.nio.ByteBuffer;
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

    /** @return the date as 16 bytes: their count after the first four (12), then year, month and day */
    public byte[] serialize() {
        return ByteBuffer.allocate(16).putInt(12).putInt(year).putInt(month).putInt(day).array();
    }

    public static DateSpec deserialize(byte[] bytes) {
        return deserialize(bytes, 0);
    }

    public static DateSpec deserialize(byte[] bytes, int offset) {
        ByteBuffer in = ByteBuffer.wrap(bytes, offset + 4, 12);
        return new DateSpec(in.getInt(), in.getInt(), in.getInt());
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
