/*
 * Turns the JSON body of an address_score function into an AddressScoreFunctionBuilder. It walks
 * the tokens up to the closing END_OBJECT, matching each field name against snake_case or
 * camelCase spellings and collecting values into locals whose defaults mirror the builder. After
 * the loop it requires both the field and the query address, then hands everything to the builder
 * setters, which apply their own range checks.
 */
package com.dorrolia.rni.es;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.rni.match.address.AddressSpec;

import java.io.IOException;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.ParseField;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.xcontent.XContentParser;

public class AddressScoreFunctionParser extends RNIScoreFunctionParser<AddressScoreFunctionBuilder> {
    static final ParseField QUERY_FIELD = new ParseField("field");
    /**
     * The second name in each ParseField is an alternate spelling that match also accepts.
     */
    static final ParseField QUERY_ADDRESS = new ParseField("query_address", "queryAddress");
    static final ParseField MIN_SCORE_TO_CHECK = new ParseField("min_score_to_check", "minScoreToCheck");
    static final ParseField WINDOW_SIZE_ALLOWANCE = new ParseField("window_size_allowance", "windowSizeAllowance");
    static final ParseField SCORE_TO_RESCORE_RESTRICTION = new ParseField("score_to_rescore_restriction",
            "scoreToRescoreRestriction");
    private static final Logger LOGGER = LogManager.getLogger(AddressScoreFunctionParser.class.getName());

    @Override
    protected String getName() {
        return AddressScoreFunctionBuilder.NAME;
    }

    @Override
    protected Logger logger() {
        return  LOGGER;
    }

    @Override
    public AddressScoreFunctionBuilder fromXContent(XContentParser parser) throws IOException, ParsingException {
        XContentParser.Token token;
        String currentFieldName = null;
        String addressField = null;
        AddressSpec queryAddress = null;
        double minScoreToCheck = 0;
        double windowSizeAllowance = 1.0;
        double scoreToRescoreRestriction = 0;
        // Left null when the request names no universe and passed to the builder as is.
        ParameterUniverse universe = null;

        // Nested query_address objects are consumed by AddressXContent.parse, so the END_OBJECT
        // that ends the loop belongs to the function object itself.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                currentFieldName = parser.currentName();
            } else if (token.isValue()) {
                // A value without a preceding field name fails here with a NullPointerException.
                Objects.requireNonNull(currentFieldName);
                if (QUERY_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                    addressField = parseValue(parser, XContentParser.Token.VALUE_STRING, XContentParser::text);
                } else if (QUERY_ADDRESS.match(currentFieldName, parser.getDeprecationHandler())) {
                    // query_address may be a plain value as well as an object; only the first
                    // parsed address is kept.
                    queryAddress = AddressXContent.parse(parser).get(0);
                } else if (MIN_SCORE_TO_CHECK.match(currentFieldName, parser.getDeprecationHandler())) {
                    minScoreToCheck = parseValue(parser, XContentParser.Token.VALUE_NUMBER,
                        XContentParser::doubleValue);
                } else if (WINDOW_SIZE_ALLOWANCE.match(currentFieldName, parser.getDeprecationHandler())) {
                    windowSizeAllowance = parseValue(parser, XContentParser.Token.VALUE_NUMBER,
                        XContentParser::doubleValue);
                } else if (SCORE_TO_RESCORE_RESTRICTION.match(currentFieldName, parser.getDeprecationHandler())) {
                    scoreToRescoreRestriction = parseValue(parser, XContentParser.Token.VALUE_NUMBER,
                        XContentParser::doubleValue);
                } else if (UNIVERSE.match(currentFieldName, parser.getDeprecationHandler())) {
                    universe = new ParameterUniverse(parseStringValue(parser));
                } else {
                    // Unknown scalar fields are rejected rather than ignored, with the field name
                    // and token type in the message.
                    throw parsingException(parser, "query does not support field [%s] as type [%s]",
                            currentFieldName, token);
                }
            } else if (token == XContentParser.Token.START_OBJECT) {
                Objects.requireNonNull(currentFieldName);
                // query_address is the only field allowed to hold an object.
                if (QUERY_ADDRESS.match(currentFieldName, parser.getDeprecationHandler())) {
                    queryAddress = AddressXContent.parse(parser).get(0);
                } else {
                    throw parsingException(parser, "query does not support field [%s] as type [%s]",
                            currentFieldName, token);
                }
            }
        }

        // Both checks run only after the whole object is read, so field order in the JSON does not
        // matter.
        if (addressField == null || queryAddress == null) {
            throw parsingException(parser, "function requires setting both [%s] and [%s]", QUERY_FIELD,
                QUERY_ADDRESS);
        }

        // Range errors surface from the setters as IllegalArgumentException rather than as parsing
        // errors: for example window_size_allowance 1.5 fails in windowSizeAllowance, and a
        // negative min_score_to_check fails in the deprecated minScoreToCheck, called last.
        return new AddressScoreFunctionBuilder(addressField).queryAddress(queryAddress)
            .universe(universe).windowSizeAllowance(windowSizeAllowance)
            .scoreToRescoreRestriction(scoreToRescoreRestriction).minScoreToCheck(minScoreToCheck);
    }
}
