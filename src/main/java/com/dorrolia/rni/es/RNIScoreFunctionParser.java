package com.dorrolia.rni.es;

import java.io.IOException;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.ParseField;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.index.query.functionscore.ScoreFunctionParser;

/**
 * Shared helpers for score function parsers: type-checked value reads and parsing exceptions
 * prefixed with the function name.
 */
public abstract class RNIScoreFunctionParser<FB extends RNIScoreFunctionBuilder<FB>> implements ScoreFunctionParser<FB> {


    /**
     * Same key that RNIScoreFunctionBuilder writes in doXContent.
     */
    protected static final ParseField UNIVERSE = new ParseField("universe");

    @Inject
    public RNIScoreFunctionParser() {

    }

    /**
     * Return the name of this function
     */
    protected abstract String getName();

    /**
     * Return the logger used for logging any messages
     */
    protected abstract Logger logger();

    /**
     * Performs parsing of values in the builder
     *
     * @param parser the xcontent parser
     * @param desiredToken the expected token type
     * @param parseFunction the parser function, invoked after confirming the type
     * @param <T> the type of the value
     *
     * @return the parsed value
     *
     * @throws IOException if a parsing exception occurs
     */
    protected <T> T parseValue(XContentParser parser, XContentParser.Token desiredToken, ParseFunction<T> parseFunction) throws IOException {
        // Only the current token is checked, so the caller must already have moved the parser onto
        // the value.
        if (parser.currentToken() == desiredToken) {
            return parseFunction.parse(parser);
        } else {
            // Produces e.g. "field [universe] must be a [VALUE_STRING], not [VALUE_NUMBER]",
            // prefixed with the function name.
            throw parsingException(parser, "field [%s] must be a [%s], not [%s]",
                    parser.currentName(), desiredToken, parser.currentToken());
        }
    }

    /**
     * Parse a string value of the builder
     *
     * @param parser the xcontent parser
     *
     * @return the parsed string
     *
     * @throws IOException if a parsing exception occurs
     */
    protected String parseStringValue(XContentParser parser) throws IOException {
        return parseValue(parser, XContentParser.Token.VALUE_STRING, XContentParser::text);
    }

    /**
     * Returns a parsing exception with a standard message prefix
     *
     * @param parser the xcontent parser
     * @param format the format string
     * @param args the format string arguments
     *
     * @return the parsing exception
     */
    protected ParsingException parsingException(XContentParser parser, String format, Object... args) {
        // The message is logged here as well as returned; the caller still has to throw the
        // exception.
        String error = getName() + ": " + String.format(format, args);
        logger().error(error);
        return new ParsingException(parser.getTokenLocation(), error);
    }

    /**
     * A function for parsing a value from an {@link XContentParser}
     *
     * @param <T> the type of value to parse
     */
    @FunctionalInterface
    protected static interface ParseFunction<T> {

        /**
         * Parses the value
         *
         * @param parser the xcontent parser
         *
         * @return the value
         *
         * @throws IOException if a parsing exception occurs
         */
        public T parse(XContentParser parser) throws IOException;
    }
}
