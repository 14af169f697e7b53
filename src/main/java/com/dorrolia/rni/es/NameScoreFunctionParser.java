/*
 * Reads the JSON body of a name_score function token by token, collecting the indexed field, the
 * query name, the window size allowance, the score-to-rescore restriction and an optional
 * parameter universe. A body that lacks the field or the query name is rejected. The query name is
 * completed through NameMapper under a privilege check and then handed to the builder's fluent
 * setters, whose range checks run last.
 */
package com.dorrolia.rni.es;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.match.Name;

import java.io.IOException;
import java.security.PrivilegedActionException;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.common.ParseField;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.xcontent.XContentParser;

/**
 * Parses JSON object to name script score function.
 */
public class NameScoreFunctionParser extends RNIScoreFunctionParser<NameScoreFunctionBuilder> {
    /**
     * Each ParseField accepts both its snake_case and camelCase spelling, and the builder writes
     * the first one back out through getPreferredName, so renaming one changes the serialized keys
     * too.
     */
    static final ParseField QUERY_FIELD = new ParseField("field");
    static final ParseField QUERY_NAME = new ParseField("query_name", "queryName");
    static final ParseField WINDOW_SIZE_ALLOWANCE = new ParseField("window_size_allowance", "windowSizeAllowance");
    static final ParseField SCORE_TO_RESCORE_RESTRICTION = new ParseField("score_to_rescore_restriction", "scoreToRescoreRestriction");

    private static final Logger LOGGER = LogManager.getLogger(NameScoreFunctionParser.class.getName());

    @Override
    protected String getName() {
        return NameScoreFunctionBuilder.NAME;
    }

    @Override
    protected Logger logger() {
        return LOGGER;
    }

    @Override
    public NameScoreFunctionBuilder fromXContent(XContentParser parser) throws IOException, ParsingException {
        String currentFieldName = null;
        XContentParser.Token token;
        String nameField = null;
        Name queryName = null;
        // These defaults apply whenever the body omits the key, so a body holding only field and
        // query_name is still complete.
        double windowSizeAllowance = NameIndexQuery.DEFAULT_THINGS_TO_CHECK_ALLOWANCE;
        double scoreToRescoreRestriction = NameIndexQuery.DEFAULT_SCORE_TO_CHECK_RESTRICTION;
        ParameterUniverse universe = null;
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                currentFieldName = parser.currentName();
            } else if (token.isValue()) {
                // A scalar that arrives before any field name leaves currentFieldName null, and
                // this throws a NullPointerException rather than a parsing exception.
                Objects.requireNonNull(currentFieldName);
                if (QUERY_FIELD.match(currentFieldName, parser.getDeprecationHandler())) {
                    nameField = parseStringValue(parser);
                } else if (QUERY_NAME.match(currentFieldName, parser.getDeprecationHandler())) {
                    // query_name given as a plain string goes through the same name parser as the
                    // object form; only the first parsed name is kept.
                    queryName = NameXContent.parse(parser).get(0);
                } else if (WINDOW_SIZE_ALLOWANCE.match(currentFieldName, parser.getDeprecationHandler())) {
                    windowSizeAllowance = parseValue(parser, XContentParser.Token.VALUE_NUMBER, XContentParser::doubleValue);
                } else if (SCORE_TO_RESCORE_RESTRICTION.match(currentFieldName, parser.getDeprecationHandler())) {
                    scoreToRescoreRestriction = parseValue(parser, XContentParser.Token.VALUE_NUMBER, XContentParser::doubleValue);
                } else if (UNIVERSE.match(currentFieldName, parser.getDeprecationHandler())) {
                    universe = new ParameterUniverse(parseStringValue(parser));
                } else {
                    throw parsingException(parser, "query does not support field [%s] as type [%s]", currentFieldName, token);
                }
            } else if (token == XContentParser.Token.START_OBJECT) {
                Objects.requireNonNull(currentFieldName);
                // Only query_name may take an object value; any other key with an object is
                // rejected.
                if (QUERY_NAME.match(currentFieldName, parser.getDeprecationHandler())) {
                    queryName = NameXContent.parse(parser).get(0);
                } else {
                    throw parsingException(parser, "query does not support field [%s] as type [%s]", currentFieldName, token);
                }
            }
        }
        // Both required values are checked only after the whole object has been read, so their
        // order in the body does not matter.
        if ((nameField == null) || (queryName == null)) {
            throw parsingException(parser, "function requires setting both [%s] and [%s]", QUERY_FIELD, QUERY_NAME);
        }
        // The permission check must come before name completion, which obtainCompletedName runs as
        // a privileged action.
        final SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        try {
            queryName = NameMapper.obtainCompletedName(queryName);
        } catch (PrivilegedActionException e) {
            String msg = "Unable to complete query name: " + queryName;
            logger().error(msg, e);
            throw new ElasticsearchException(msg, e);
        }
        // The setters validate here, so a window_size_allowance of 1.5 or a negative restriction
        // is accepted by the token loop but then fails with IllegalArgumentException.
        return new NameScoreFunctionBuilder(nameField)
                .queryName(queryName)
                .universe(universe)
                .windowSizeAllowance(windowSizeAllowance)
                .scoreToRescoreRestriction(scoreToRescoreRestriction);
    }
}
