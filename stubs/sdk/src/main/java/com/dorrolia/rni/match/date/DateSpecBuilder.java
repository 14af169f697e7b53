/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.date;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Builds a {@link DateSpec}; an empty builder makes the date with nothing specified. */
public class DateSpecBuilder {
    int year = DateSpec.UNSPECIFIED;
    int month = DateSpec.UNSPECIFIED;
    int day = DateSpec.UNSPECIFIED;

    public DateSpecBuilder() {
    }

    private static final Pattern YEAR_FIRST =
            Pattern.compile("(\\d{4}|\\?{4})(?:[-/.](\\d{1,2}|\\?\\?)(?:[-/.](\\d{1,2}|\\?\\?))?)?(?:[T ].*)?");
    private static final Pattern COMPACT = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})");
    private static final Pattern YEAR_LAST = Pattern.compile("(\\d{1,2})([-/.])(\\d{1,2})\\2(\\d{4})");
    private static final Pattern DAY_MONTH_NAME = Pattern.compile("(\\d{1,2})\\s+([a-z]+)\\.?,?\\s+(\\d{4})");
    private static final Pattern MONTH_NAME_DAY = Pattern.compile("([a-z]+)\\.?\\s+(\\d{1,2}),?\\s+(\\d{4})");
    private static final Pattern MONTH_NAME = Pattern.compile("([a-z]+)\\.?,?\\s+(\\d{4})");
    private static final List<String> MONTHS = Arrays.asList("january", "february", "march", "april", "may", "june",
            "july", "august", "september", "october", "november", "december");

    /**
     * Reads the common textual forms of a date: yyyy-MM-dd (also with / or ., a time after it, or "??" for an
     * unknown part), yyyy-MM, yyyy, yyyyMMdd, dd/MM/yyyy and MM/dd/yyyy (day first, unless only the first
     * number can be a month), and English month names ("2 January 1970", "January 2, 1970",
     * "January 1970").
     *
     * @throws IllegalArgumentException for text that is none of these
     */
    public static DateSpec dateFromString(String text) {
        String s = text.trim().toLowerCase(Locale.ROOT);
        DateSpecBuilder b = new DateSpecBuilder();
        Matcher m;
        if ((m = YEAR_FIRST.matcher(s)).matches()) {
            b.year = number(m.group(1));
            b.month = number(m.group(2));
            b.day = number(m.group(3));
        } else if ((m = COMPACT.matcher(s)).matches()) {
            b.year(number(m.group(1))).month(number(m.group(2))).day(number(m.group(3)));
        } else if ((m = YEAR_LAST.matcher(s)).matches()) {
            int first = number(m.group(1));
            int second = number(m.group(3));
            boolean monthFirst = first <= 12 && second > 12;
            b.year(number(m.group(4))).month(monthFirst ? first : second).day(monthFirst ? second : first);
        } else if ((m = DAY_MONTH_NAME.matcher(s)).matches() && month(m.group(2)) > 0) {
            b.year(number(m.group(3))).month(month(m.group(2))).day(number(m.group(1)));
        } else if ((m = MONTH_NAME_DAY.matcher(s)).matches() && month(m.group(1)) > 0) {
            b.year(number(m.group(3))).month(month(m.group(1))).day(number(m.group(2)));
        } else if ((m = MONTH_NAME.matcher(s)).matches() && month(m.group(1)) > 0) {
            b.year(number(m.group(2))).month(month(m.group(1)));
        } else {
            throw new IllegalArgumentException("Unrecognized date: " + text);
        }
        if ((b.month != DateSpec.UNSPECIFIED && (b.month < 1 || b.month > 12))
                || (b.day != DateSpec.UNSPECIFIED && (b.day < 1 || b.day > 31))) {
            throw new IllegalArgumentException("Invalid date: " + text);
        }
        return b.build();
    }

    private static int number(String digits) {
        return digits == null || digits.startsWith("?") ? DateSpec.UNSPECIFIED : Integer.parseInt(digits);
    }

    private static int month(String name) {
        for (int i = 0; i < MONTHS.size(); i++) {
            if (name.length() >= 3 && MONTHS.get(i).startsWith(name)) {
                return i + 1;
            }
        }
        return -1;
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
