/*
 * Parses the body of a "doc_score" function into a DocScoreFunctionBuilder. fromXContent walks the
 * top-level tokens: a "fields" object is passed entry by entry to parseField, and a scalar under
 * UNIVERSE becomes the builder's ParameterUniverse. parseField reads one field's settings object,
 * and accepts a weight, a score_if_null and exactly one of query_value or function.
 * parseScoreFunction takes the single score function out of a nested function_score query. Each
 * rejected input raises a ParsingException built by the inherited parsingException helper.
 */
package com.dorrolia.rni.es;

import com.dorrolia.names.parameters.ParameterUniverse;

import java.io.IOException;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.common.ParseField;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.index.query.AbstractQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.index.query.functionscore.ScoreFunctionBuilder;

public class DocScoreFunctionParser extends RNIScoreFunctionParser<DocScoreFunctionBuilder> {

    /**
     * FIELDS is matched only at the top level, while the other four names are matched only inside
     * each entry of the "fields" object.
     */
    static final ParseField FIELDS = new ParseField("fields");
    static final ParseField QUERY_VALUE = new ParseField("query_value");
    static final ParseField CUSTOM_FUNCTION = new ParseField("function");
    static final ParseField WEIGHT = new ParseField("weight");
    static final ParseField SCORE_IF_NULL = new ParseField("score_if_null");

    private static final Logger LOGGER = LogManager.getLogger(DocScoreFunctionParser.class.getName());

    @Override
    protected String getName() {
        return "doc_score";
    }

    @Override
    protected Logger logger() {
        return LOGGER;
    }

    /**
     * Parses query definition and sets up parameters used for the query.
     *
     * @param parser determines whether a field is a value or JSON object
     * @return The parsed document score function builder.
     * @throws IOException    thrown if there is a problem reading the input
     * @throws ParsingException thrown if the request is invalid
     */
    @Override
    public DocScoreFunctionBuilder fromXContent(XContentParser parser) throws IOException, ParsingException {
        XContentParser.Token token;
        // Create new instance of doc score function query
        DocScoreFunctionBuilder builder = new DocScoreFunctionBuilder();
        String currentFieldName = null;
        // Reads tokens up to the END_OBJECT that closes this function's body; tokens nested deeper
        // are consumed by the inner loops and calls.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            //Get the field name of the current field being parsed
            if (token == XContentParser.Token.FIELD_NAME) {
                // The remembered name applies to the next object or value token, so an object or
                // value with no name before it is rejected below.
                currentFieldName = parser.currentName();
                continue;
            }
            //Parse JSON object fields
            if (token == XContentParser.Token.START_OBJECT) {
                if (currentFieldName == null) {
                    throw parsingException(parser, "null field name");
                }
                if (FIELDS.match(currentFieldName, parser.getDeprecationHandler())) {
                    // Each pass starts on the FIELD_NAME of one entry, and parseField consumes
                    // that entry through its own END_OBJECT. The next nextToken therefore lands on
                    // the following entry's name or on the END_OBJECT that closes "fields".
                    while (parser.nextToken() != XContentParser.Token.END_OBJECT) {
                        parseField(parser, builder);
                    }
                } else {
                    throw parsingException(parser, "query does not support type [%s] for field [%s]", token, currentFieldName);
                }
            }
            // deal with value tokens
            else if (token.isValue()) {
                if (currentFieldName == null) {
                    throw parsingException(parser, "null field name");
                }
                // UNIVERSE is inherited from RNIScoreFunctionParser, since this class does not
                // declare it.
                if (UNIVERSE.match(currentFieldName, parser.getDeprecationHandler())) {
                    builder.universe(new ParameterUniverse(parseStringValue(parser)));
                } else {
                    throw parsingException(parser, "query does not support type [%s] for field [%s]", token, currentFieldName);
                }
            }
        }
        // When a security manager is installed, this check throws a SecurityException unless the
        // caller holds SpecialPermission; it runs only after the whole body has been parsed.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }

        return builder;
    }

    private void parseField(XContentParser parser, DocScoreFunctionBuilder builder)
            throws IOException, ParsingException {

        String fieldName = parser.currentName();
        Object value = null;
        ScoreFunctionBuilder<?> scoreFunctionBuilder = null;
        // These defaults are used when an entry omits weight or score_if_null.
        double weight = 1.0;
        double scoreIfNull = DocScoreFunctionBuilder.DEFAULT_SCORE_IF_NULL;

        XContentParser.Token token = parser.nextToken();
        if (token == XContentParser.Token.START_OBJECT) {
            String subFieldName = null;
            while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
                if (token == XContentParser.Token.FIELD_NAME) {
                    subFieldName = parser.currentName();
                } else {
                    // A value token with no sub-field name before it fails here with a
                    // NullPointerException rather than a ParsingException.
                    Objects.requireNonNull(subFieldName);
                    if (WEIGHT.match(subFieldName, parser.getDeprecationHandler())) {
                        weight = parseValue(parser, XContentParser.Token.VALUE_NUMBER, XContentParser::doubleValue);
                        // Zero passes this check, so a weight of 0.0 is accepted.
                        if (weight < 0) {
                            throw parsingException(parser, "weight for field [%s] must be non-negative, but was [%f]", fieldName, weight);
                        }
                    } else if (SCORE_IF_NULL.match(subFieldName, parser.getDeprecationHandler())) {
                        scoreIfNull = parseValue(parser, XContentParser.Token.VALUE_NUMBER, XContentParser::doubleValue);
                        // Values inside [0, 1] pass, and so does the builder's default sentinel.
                        // For example, 0.5 is accepted, while 1.5 is rejected unless it equals
                        // DEFAULT_SCORE_IF_NULL.
                        if ((scoreIfNull < 0.0 || scoreIfNull > 1.0) && scoreIfNull != DocScoreFunctionBuilder.DEFAULT_SCORE_IF_NULL) {
                            throw parsingException(parser, "score_if_null for field [%s] must be between [0, 1] but was [%f]",
                                    fieldName, scoreIfNull);
                        }
                    } else if (QUERY_VALUE.match(subFieldName, parser.getDeprecationHandler())) {
                        // An object is kept as a Map and an array as a List, each read whole so
                        // the loop resumes after it. Any other token is kept as its text, so a
                        // number becomes a string.
                        switch (token) {
                            case START_OBJECT:
                                value = parser.map();
                                break;

                            case START_ARRAY:
                                value = parser.list();
                                break;

                            default:
                                value = parser.text();
                        }
                    } else if (CUSTOM_FUNCTION.match(subFieldName, parser.getDeprecationHandler())) {
                        // A function must be an object, so a scalar or array under "function" is
                        // rejected before any query parsing is tried.
                        if (token != XContentParser.Token.START_OBJECT) {
                            throw parsingException(parser, "score function for field [%s] must be object, but was [%s]", fieldName, token);
                        }
                        scoreFunctionBuilder = parseScoreFunction(parser, fieldName);
                    } else {
                        throw parsingException(parser, "unsupported sub-field [%s] in field [%s]", subFieldName, fieldName);
                    }
                }
            }
        } else {
            throw parsingException(parser, "field [%s] must be object, but was [%s]", fieldName, token);
        }
        // A field must name exactly one scoring source: giving both fails here, and giving neither
        // fails below.
        if (value != null && scoreFunctionBuilder != null) {
            throw parsingException(parser, "both query value and score function specified for field [%s],"
                    + "only one is permitted", fieldName);
        }
        // The weight and scoreIfNull passed to the builder are the defaults unless the entry
        // overrode them.
        if (value != null) {
            builder.queryField(fieldName, value, weight, scoreIfNull);
        } else if (scoreFunctionBuilder != null) {
            builder.queryScoreFunction(fieldName, scoreFunctionBuilder, weight, scoreIfNull);
        } else {
            throw parsingException(parser, "no value or function given for field [%s]", fieldName);
        }
    }

    private ScoreFunctionBuilder<?> parseScoreFunction(XContentParser parser, String fieldName)
            throws IOException {
        // The object is parsed as a complete query and then only a function_score query is
        // accepted. From that query only the score function is returned, so any filter attached to
        // it is dropped.
        QueryBuilder queryBuilder = AbstractQueryBuilder.parseInnerQueryBuilder(parser);
        if (queryBuilder instanceof FunctionScoreQueryBuilder) {
            FunctionScoreQueryBuilder.FilterFunctionBuilder[] filterFunctions =
                    ((FunctionScoreQueryBuilder) queryBuilder).filterFunctionBuilders();
            // If the function_score query lists two functions, the length is 2 and the else branch
            // rejects it; with none, the length is 0 and the entry is rejected as having no
            // function.
            if (filterFunctions.length == 1) {
                return filterFunctions[0].getScoreFunction();
            } else if (filterFunctions.length == 0) {
                throw parsingException(parser, "no score function provided for field [%s]", fieldName);
            } else {
                throw parsingException(parser, "multiple score functions provided for field [%s], "
                        + "only one is supported", fieldName);
            }
        } else {
            throw parsingException(parser, "invalid query type for field [%s], only score functions are supported",
                    fieldName);
        }
    }
}
