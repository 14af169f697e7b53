/*
 * Turns XContent date values into DateSpec objects. parseDateSpecStrings reads one value or an
 * array of values into (date text, format) pairs; each value may be a string, a null, or an object
 * with data and format entries. parseDateSpecs then picks a format for each pair and converts it
 * with parseDate(String, String). The static allowNullValue parameter decides whether missing or
 * null dates become the "NULL" marker and an empty DateSpec, or are returned as null or rejected.
 */
package com.dorrolia.rni.es;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.date.DateSpecBuilder;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.common.time.DateFormatter;
import org.elasticsearch.common.time.FormatNames;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.index.mapper.DateFieldMapper;
import org.elasticsearch.index.mapper.TypeParsers;

@SuppressWarnings({"ClassWithoutLogger", "OverlyComplexClass"})
final class DateXContent {
    private static final DateScoreFunction.Params PARAM = ParameterProfile
        .getStaticParameterSet(DateScoreFunction.Params.class);

    private DateXContent() {
    }

    static List<DateSpec> parseDateSpecs(XContentParser parser, String format, PairwiseMatchType matchType)
            throws IOException {
        List<Pair<String, String>> dateSpecStrings = DateXContent.parseDateSpecStrings(parser);
        List<DateSpec> dateSpecs = new ArrayList<>(dateSpecStrings.size());
        DateFormatter dateTimeFormatter = DateFieldMapper.DEFAULT_DATE_TIME_FORMATTER;
        for (Pair<String, String> entry : dateSpecStrings) {
            // A null pair comes from a JSON null when null values are not allowed.
            if (entry != null) {
                if (format != null && !format.isEmpty()) { // A given format takes precedence over the per-date one
                    dateSpecs.add(parseDate(entry.getKey(), format));
                } else {
                    if (matchType == PairwiseMatchType.DATE) {
                        // Once assigned, this default pattern counts as a given format, so every
                        // later entry takes the first branch.
                        format = dateTimeFormatter.pattern();
                        dateSpecs.add(DateXContent.parseDate(entry.getKey(), format));
                    } else {
                        dateSpecs.add(parseDate(entry.getKey(), entry.getValue()));
                    }
                }
            } else {
                dateSpecs.add(null); // A null date entry stays null.
            }
        }
        return dateSpecs;
    }

    @SuppressWarnings({"CyclomaticComplexity", "BooleanExpressionComplexity"})
    static List<Pair<String, String>> parseDateSpecStrings(XContentParser parser) throws IOException {
        List<Pair<String, String>> dates = new ArrayList<>();
        XContentParser.Token token = parser.currentToken();
        // A parser that has not been advanced yet has no current token, so the first token is read
        // here.
        if (token == null) {
            token = parser.nextToken();
        }

        if (token == XContentParser.Token.START_ARRAY) {
            token = parser.nextToken(); // advance to the first element
            // Each element leaves the parser on its last token, either the value or the object's
            // END_OBJECT, so nextToken moves to the next element or to the array end.
            while (token != XContentParser.Token.END_ARRAY) {
                dates.add(parseDate(parser));
                token = parser.nextToken();
            }
        } else {
            dates.add(parseDate(parser));
        }
        return dates;
    }

    public static class Pair<T, N> {
        T key;
        N value;

        Pair(T key, N value) {
            this.key = key;
            this.value = value;
        }

        T getKey() {
            return key;
        }

        N getValue() {
            return value;
        }
    }

    // Reads one date at the current token as (date text, format). A string returns at once with no
    // format, while an object is read entry by entry, with data giving the text and format the
    // pattern. A null returns null when nulls are disallowed and otherwise falls through to the
    // NULL marker.
    @SuppressWarnings({"CyclomaticComplexity", "NestedIfDepth"})
    private static Pair<String, String> parseDate(XContentParser parser) throws IOException {
        XContentParser.Token token = parser.currentToken();

        String format = null;
        String dateString = null;

        // Date is a string, no format has been specified.
        if (token == XContentParser.Token.VALUE_STRING) {
            dateString = parser.text();
            if (dateString != null) {
                return new Pair<String, String>(dateString, null);
            } else {
                throw new IOException("No date is provided.");
            }
        } else if (token == XContentParser.Token.START_OBJECT) {
            token = parser.nextToken();
            String currentField;
            // An empty object fails here, since the token after START_OBJECT is END_OBJECT rather
            // than a field name.
            if (token == XContentParser.Token.FIELD_NAME) {
                currentField = parser.currentName();
            } else {
                throw new IOException("Failed to parse date(s) due to unexpected: " + token.toString());
            }

            // The loop runs through the object's END_OBJECT and leaves the parser on it.
            while (token != null && token != XContentParser.Token.END_OBJECT) {
                if (token == XContentParser.Token.FIELD_NAME) {
                    currentField = parser.currentName();
                } else if (token.isValue()) {
                    if ("data".equals(currentField)) {
                        dateString = parser.text();
                    } else if ("format".equals(currentField)) {
                        format = parser.text();
                    }
                } else {
                    // If null is allowed so there is no need to throw an exception on unexpected values
                    if (token != XContentParser.Token.VALUE_NULL && !PARAM.allowNullValue) {
                        throw new IOException("Illegal content included in date object: " + token.toString());
                    }
                }
                token = parser.nextToken();
            }
        } else {
            // The date itself is a null value
            if (token == XContentParser.Token.VALUE_NULL) {
                // If null dates are not allowed, there is no date to return
                if (!PARAM.allowNullValue) {
                    return null;
                }
            } else {
                throw new IOException("Failed to parse date(s) due to unexpected: " + token.toString());
            }
        }

        if (dateString == null) {
            if (PARAM.allowNullValue) {
                // The "NULL" marker is turned into an empty DateSpec by parseDate(String, String)
                // and by the score builder.
                return new Pair<String, String>("NULL", null);
            } else {
                throw new IOException("Date failed to contain a data field.");
            }
        } else {
            return new Pair<String, String>(dateString, format);
        }
    }

    static XContentBuilder addDateToBuilder(XContentBuilder builder, DateSpec date) throws IOException {
        builder.startObject();
        // Only the data entry is written; no format goes with it.
        builder.field("data", date.dataToString());
        return builder.endObject();
    }

    @SuppressWarnings({"CyclomaticComplexity", "BooleanExpressionComplexity" })
    static DateSpec parseDate(String dateString, String format) {
        // Null or empty text yields a null DateSpec rather than an error.
        if (dateString == null || dateString.isEmpty()) {
            return null;
        }

        if (PARAM.allowNullValue && dateString.equals("NULL")) {
            return new DateSpecBuilder().build();
        }

        if (format == null) {
            return DateSpecBuilder.dateFromString(dateString);
        }

        // Read the year with 'u' (year) instead of 'y' (year of era), outside named formats and quoted literals.
        if (!FormatNames.exist(format)) {
            // For example, "dd/MM/yyyy" becomes "dd/MM/uuuu", while the y in a quoted literal such
            // as 'year' stays, because an odd number of quotes follows it.
            format = format.replaceAll("y(?=(?:[^']*'[^']*')*[^']*$)", "u");
        }

        DateFormatter fdtf = TypeParsers.parseDateTimeFormatter(format);
        try {
            // Year, month and day must all resolve from the pattern; otherwise DateTimeException
            // is raised.
            LocalDate date = LocalDate.from(fdtf.parse(dateString));
            return new DateSpecBuilder().day(date.getDayOfMonth()).month(date.getMonthValue()).year(date.getYear()).build();
        } catch (DateTimeException ex) {
            // Only an optionally signed run of digits gets the epoch fallback, so other text that
            // fails the pattern becomes an IllegalArgumentException. For example, "86400000" with
            // pattern "dd/MM/uuuu" falls back to epoch milliseconds and gives 1970-01-02. Digit
            // strings beyond the long range throw NumberFormatException.
            if (!dateString.matches("-?\\d+")) {
                throw new IllegalArgumentException(ex.getMessage(), ex);
            }
            // Fall back to reading the value as epoch milliseconds (UTC).
            ZonedDateTime dateTime = Instant.ofEpochMilli(Long.valueOf(dateString)).atZone(ZoneOffset.UTC);
            return new DateSpecBuilder().day(dateTime.getDayOfMonth()).month(dateTime.getMonthValue()).year(dateTime.getYear()).build();
        }
    }
}
