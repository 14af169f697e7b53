/*
 * Reads the XContent body of a date_score function into a DateScoreFunctionBuilder. Tokens are
 * walked up to the closing object, with the last field name remembered, and each value is
 * dispatched by that name to field, query date, minimum score or universe. The query date may be a
 * plain value or a nested object. Field and query date are required, while minimum score defaults
 * to 0.0 and universe to null.
 */
package com.dorrolia.rni.es;

import com.dorrolia.names.parameters.ParameterUniverse;

import java.io.IOException;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.ParseField;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.xcontent.XContentParser;

public class DateScoreFunctionParser extends RNIScoreFunctionParser<DateScoreFunctionBuilder> {
    static final ParseField QUERY_FIELD = new ParseField("field");
    /**
     * Each of these names matches both its snake_case and its camelCase spelling.
     */
    static final ParseField QUERY_DATE = new ParseField("query_date", "queryDate");
    static final ParseField MIN_SCORE_TO_CHECK = new ParseField("min_score_to_check", "minScoreToCheck");
    private static final Logger LOGGER = LogManager.getLogger(DateScoreFunctionParser.class.getName());

    protected String getName() {
        return DateScoreFunctionBuilder.NAME;
    }

    @Override
    protected Logger logger() {
        return LOGGER;
    }

    @Override
    public DateScoreFunctionBuilder fromXContent(XContentParser parser)
            throws IOException, ParsingException {
        String currentFieldName = null;
        XContentParser.Token token;
        String dateField = null;
        String queryDate = null;
        double minScoreToCheck = 0.0;
        ParameterUniverse universe = null;
        // A nested query date object is consumed up to its END_OBJECT by parseDateSpecStrings, so
        // only the body's own END_OBJECT ends this loop.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                currentFieldName = parser.currentName();
            } else if (token.isValue()) {
                // A value with no field name before it fails here with a NullPointerException.
                Objects.requireNonNull(currentFieldName);
                if (QUERY_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                    dateField = parseValue(parser, XContentParser.Token.VALUE_STRING, XContentParser::text);
                } else if (QUERY_DATE.match(currentFieldName, parser.getDeprecationHandler())) {
                    queryDate = DateXContent.parseDateSpecStrings(parser).get(0).getKey();
                } else if (MIN_SCORE_TO_CHECK.match(currentFieldName, parser.getDeprecationHandler())) {
                    minScoreToCheck = parseValue(parser, XContentParser.Token.VALUE_NUMBER, XContentParser::doubleValue);
                } else if (UNIVERSE.match(currentFieldName, parser.getDeprecationHandler())) {
                    universe = new ParameterUniverse(parseStringValue(parser));
                } else {
                    throw parsingException(parser, "query does not support field [%s] as type [%s]", currentFieldName, token);
                }
            } else if (token == XContentParser.Token.START_OBJECT) {
                Objects.requireNonNull(currentFieldName);
                if (QUERY_DATE.match(currentFieldName, parser.getDeprecationHandler())) {
                    // From an object such as {"data": "07/03/2001", "format": "dd/MM/yyyy"} only
                    // the data text is kept; the builder later applies the field's mapped format
                    // instead of this one.
                    queryDate = DateXContent.parseDateSpecStrings(parser).get(0).getKey();
                } else {
                    throw parsingException(parser, "query does not support field [%s] as type [%s]", currentFieldName, token);
                }
            }
        }
        if (dateField == null || queryDate == null) {
            // The check comes after the loop, so the keys may appear in any order.
            throw parsingException(parser, "function requires setting both [%s] and [%s]", QUERY_FIELD, QUERY_DATE);
        } else {
            // minScoreToCheck validates again, so a negative value in the body fails as an
            // IllegalArgumentException rather than a parsing error.
            return new DateScoreFunctionBuilder(dateField).queryDate(queryDate).universe(universe).minScoreToCheck(minScoreToCheck);
        }
    }

}
