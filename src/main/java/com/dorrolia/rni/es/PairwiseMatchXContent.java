/*
 * Parses a pairwise match request: an object with a dataPair object holding data1 and data2, plus
 * either a parameters object of string values or a parameterUniverse string, but not both. Each
 * value is read according to the given PairwiseMatchType. Names, addresses and dates are delegated
 * to their own XContent parsers, and scalar types are read from the parser directly. The result
 * holds the two values in the order they appear.
 */
package com.dorrolia.rni.es;

import com.dorrolia.names.parameters.ParameterUniverse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.geo.GeoUtils;
import org.elasticsearch.common.xcontent.XContentParser;

/**
 * Common X-Content utilities for pair wise match.
 */
public final class PairwiseMatchXContent {

    private PairwiseMatchXContent() {

    }

    /**
     * Parse the pair wise match query from an XContentParser.
     * @param parser the object parser
     * @param matchType specifies the match type of the data pair in the serialized query.
     * @return pairwise match query.
     * @throws IOException thrown on error.
     */
    public static PairwiseMatchQuery parsePairwiseMatchQuery(XContentParser parser, PairwiseMatchType matchType)
            throws IOException, IllegalArgumentException {
        XContentParser.Token token = parser.currentToken();
        if (token == null) {
            token = parser.nextToken();
        }
        if (token == XContentParser.Token.START_OBJECT) {
            token = parser.nextToken();
            // An empty request object is rejected here, because the first token inside must be a
            // key.
            if (token != XContentParser.Token.FIELD_NAME) {
                throw new IllegalArgumentException("Failed to parse pairwise match query at " + parser.currentName());
            }
            String currentField = parser.currentName();
            List<?> data = null;
            Map<String, String> parameterMap = null;
            ParameterUniverse universe = null;
            // The null check stops the loop at end of input when a closing brace is missing.
            while (token != null && token != XContentParser.Token.END_OBJECT) {
                if (token == XContentParser.Token.FIELD_NAME) {
                    currentField = parser.currentName();
                } else if (token == XContentParser.Token.START_OBJECT) {
                    currentField = parser.currentName();
                    switch (currentField) {
                        // parseDataPair returns null for a malformed pair, and the size check
                        // after the loop turns that into an error.
                        case "dataPair":
                            //noinspection unchecked
                            data = PairwiseMatchXContent.<Object>parseDataPair(parser, matchType);
                            break;

                        case "parameters":
                            // The exclusivity between parameters and parameterUniverse is checked
                            // in both orders, so it fails whichever key comes second.
                            if (universe != null) {
                                throw new IllegalArgumentException(
                                        "Pairwise match query cannot contain both parameters and parameter universe."
                                );
                            }
                            parameterMap = parseParameters(parser);
                            break;

                        default:
                            throw new IllegalArgumentException("Pairwise match query parsing failed at " + currentField);
                    }
                } else if (token.isValue()) {
                    // parameterUniverse is the only key allowed to hold a scalar value.
                    if (!"parameterUniverse".equals(parser.currentName())) {
                        throw new IllegalArgumentException("Pairwise match query parsing failed at " + currentField);
                    }
                    if (parameterMap != null) {
                        throw new IllegalArgumentException(
                                "Pairwise match query cannot contain both parameters and parameter universe."
                        );
                    }
                    String name = parser.text();
                    universe = new ParameterUniverse(name);
                } else if (token != XContentParser.Token.VALUE_NULL) {
                    throw new IllegalArgumentException("Illegal content included in name object: " + token.toString());
                }
                token = parser.nextToken();
            }
            //noinspection ConstantConditions
            if (data == null || data.size() != 2) {
                // Fires when dataPair is missing, malformed, or yields a count other than two,
                // such as when a name value expands into several names.
                throw new IllegalArgumentException("Illegal number of data for a pair wise match.");
            }
            //noinspection unchecked
            return new PairwiseMatchQuery(
                    data.get(0),
                    data.get(1),
                    parameterMap,
                    universe
            );
        }
        // Reached when the input does not start with an object.
        throw new IllegalArgumentException("Pairwise query parsing failed at " + token);
    }

    /**
     * Every value is stored as text under the most recent key, so a number such as 0.5 is kept as
     * "0.5". When a key is repeated, the later value replaces the earlier one.
     */
    private static Map<String, String> parseParameters(XContentParser parser) throws IOException {
        Map<String, String> result = new HashMap<>();
        String currentParam = "";
        String currentValue;
        XContentParser.Token token;
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                currentParam = parser.currentName();
            } else {
                currentValue = parser.text();
                result.put(currentParam, currentValue);
            }
        }
        return result;
    }

    /**
     * Reads exactly two keys, data1 and data2, in either order. It returns null instead of
     * throwing when it finds an unexpected token, another key name, or the same key twice in a
     * row.
     */
    private static <T> List<T> parseDataPair(XContentParser parser, PairwiseMatchType matchType) throws IOException {
        List<T> result = new ArrayList<>();
        XContentParser.Token token = parser.currentToken();
        String currentField = "";

        int count = 0;
        if (token == XContentParser.Token.START_OBJECT) {
            token = parser.nextToken();
        }
        while (count < 2) {
            if (token != XContentParser.Token.FIELD_NAME) {
                return null;
            }
            if (currentField.equals(parser.currentName())) {
                return null;
            }
            currentField = parser.currentName();
            if (!currentField.equals("data1") && !currentField.equals("data2")) {
                return null;
            }

            // Advances onto the value so that each type branch starts on its first token.
            token = parser.nextToken();
            switch (matchType) {
                case RNI_NAME:
                    // The name, address and date parsers return lists, so one key can add more
                    // than one entry.
                    result.addAll((Collection<? extends T>) NameXContent.parse(parser));
                    break;

                case RNI_ADDRESS:
                    result.addAll((Collection<? extends T>) AddressXContent.parse(parser));
                    break;

                case RNI_DATE:
                    result.addAll((Collection<? extends T>) DateXContent.parseDateSpecs(parser, null, matchType));
                    break;

                case DATE:
                    result.addAll((Collection<? extends T>) DateXContent.parseDateSpecs(parser, null, matchType));
                    break;

                case KEYWORD:
                    result.add((T) parser.text());
                    break;

                case TEXT:
                    result.add((T) parser.text());
                    break;

                case STRING:
                    result.add((T) parser.text());
                    break;

                case INTEGER:
                    // Numeric values are read through the parser's typed accessors.
                    result.add((T) Integer.valueOf(parser.intValue()));
                    break;

                case LONG:
                    result.add((T) Long.valueOf(parser.longValue()));
                    break;

                case SHORT:
                    result.add((T) Short.valueOf(parser.shortValue()));
                    break;

                case DOUBLE:
                    result.add((T) Double.valueOf(parser.doubleValue()));
                    break;

                case FLOAT:
                    result.add((T) Float.valueOf(parser.floatValue()));
                    break;

                case BOOLEAN:
                    result.add((T) Boolean.valueOf(parser.booleanValue()));
                    break;

                case GEO_POINT:
                    result.add((T) GeoUtils.parseGeoPoint(parser));
                    break;

                default:
                    throw new IllegalArgumentException("Unsupported type: " + matchType + " for a pair wise match.");
            }
            ++count;
            // A scalar leaves the parser on the value itself and an object leaves it on its
            // END_OBJECT, and both step to the next key. Any other token, such as END_ARRAY, stays
            // in place, so the next pass returns null.
            token = parser.currentToken();
            if (token.isValue()) {
                token = parser.nextToken();
            } else if (token == XContentParser.Token.END_OBJECT) {
                token = parser.nextToken();
            }
        }

        // The assertion runs only when assertions are enabled. Otherwise a list of the wrong size
        // is returned, and the caller's size check rejects it.
        assert result.size() == 2 : "Data pair should contain only two entries";
        return result;
    }
}
