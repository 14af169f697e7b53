/*
 * Handles POST /rni_plugin/_pair_match by scoring one pair of values and returning the result as
 * JSON. prepareRequest reads the "type" parameter, parses the request body into a
 * PairwiseMatchQuery for that type, and computes the result at once. It then returns a consumer
 * that only serializes the precomputed result. Name, address and date pairs go through a
 * MatchScorer, with an optional parameter universe, and return detailed results. String, number,
 * boolean and geo point pairs return just a score. A serializer that hits an IOException returns
 * false, and the consumer then sends a 500 built from a fresh, unwritten builder.
 */
package com.dorrolia.rni.es.plugin;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.names.parameters.internal.ParameterException;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterUtils;
import com.dorrolia.rni.es.PairwiseMatchQuery;
import com.dorrolia.rni.es.PairwiseMatchType;
import com.dorrolia.rni.es.PairwiseMatchXContent;
import com.dorrolia.rni.es.RescoreType;
import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.Span;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.rni.match.address.AddressSpec;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.internal.AddressFieldPairResult;
import com.dorrolia.rni.match.internal.AddressMatchResult;
import com.dorrolia.rni.match.internal.DateMatchResult;
import com.dorrolia.rni.match.internal.MatchResultAnnotation;
import com.dorrolia.rni.match.internal.MatchResultToken;
import com.dorrolia.rni.match.internal.MatchResultTuple;
import com.dorrolia.rni.match.internal.StringUtils;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.geo.GeoPoint;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestHandler;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;

/**
 * The rest handler.
 */
@SuppressWarnings("deprecation")
public class RestPairwiseMatchAction extends BaseRestHandler {

    /**
     * Shared Jackson mapper; in this class it only turns date match components into a JSON string.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Static list filled once by the static block; routes() hands out this same instance on every
     * call.
     */
    private static final List<RestHandler.Route> ROUTES = new ArrayList<RestHandler.Route>();

    static {
        // The handler is bound only to POST on this one path, so other HTTP methods on it are not
        // routed here.
        ROUTES.add(new RestHandler.Route(RestRequest.Method.POST, "/rni_plugin/_pair_match"));
    }

    /**
     * Takes no dependencies; the handler keeps no per-request state in fields, so one instance
     * serves every request.
     */
    @Inject
    public RestPairwiseMatchAction() {
        super();
    }

    /**
     * The actions.
     * 
     * @return the list
     */
    @Override
    public List<RestHandler.Route> routes() {
        return ROUTES;
    }

    /**
     * Get the action name.
     * 
     * @return the name.
     */
    @Override
    public String getName() {
        // Name under which Elasticsearch registers and reports this handler.
        return "rni_pairwise_match_action";
    }

    /**
     * Parsing and scoring run here, before the returned consumer runs, so their exceptions
     * propagate from this method, not from inside the channel callback. For example,
     * type=rni_address becomes RNI_ADDRESS and reaches the address branch.
     */
    @Override
    protected BaseRestHandler.RestChannelConsumer prepareRequest(final RestRequest request, NodeClient client)
            throws IOException {
        String matchTypeParam = request.param("type");
        // A missing or empty "type" falls back to rni_name, so a request without the parameter is
        // scored as a name match.
        if (matchTypeParam == null || matchTypeParam.equals("")) {
            matchTypeParam = "rni_name";
        }
        // Locale.ENGLISH keeps upper-casing independent of the JVM default locale. valueOf throws
        // IllegalArgumentException for any name with no enum constant, such as "foo".
        PairwiseMatchType matchType = PairwiseMatchType.valueOf(matchTypeParam.toUpperCase(Locale.ENGLISH));
        // The match type is passed to the parser because it decides what kind of object ends up in
        // data1 and data2.
        final PairwiseMatchQuery query =
                        PairwiseMatchXContent.parsePairwiseMatchQuery(request.contentParser(), matchType);

        // If parsing yields no query, the client gets a 500 whose builder has no content written.
        if (query == null) {
            return channel -> {
                channel.sendResponse(new BytesRestResponse(RestStatus.INTERNAL_SERVER_ERROR, channel.newBuilder()));
            };
        }

        if (matchType == PairwiseMatchType.RNI_NAME) {
            MatchResult matchResult;
            try {
                // NameMatchingException is checked but prepareRequest only declares IOException,
                // so it is rethrown wrapped in a RuntimeException.
                matchResult = getNameQueryResult(query);
            } catch (NameMatchingException nme) {
                throw new RuntimeException(nme);
            }
            // The lambda captures the already computed result; if writing it fails, a second,
            // empty builder is sent, because the first may be half written.
            return channel -> {
                XContentBuilder builder = channel.newBuilder();
                if (addNameMatchResultToXContent(builder, matchResult)) {
                    channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
                } else {
                    channel.sendResponse(new BytesRestResponse(RestStatus.INTERNAL_SERVER_ERROR, channel.newBuilder()));
                }
            };
        } else if (matchType == PairwiseMatchType.RNI_ADDRESS) {
            AddressMatchResult matchResult;
            try {
                matchResult = getAddressQueryResult(query);
            } catch (NameMatchingException nme) {
                throw new RuntimeException(nme);
            }
            return channel -> {
                XContentBuilder builder = channel.newBuilder();
                if (addAddressMatchResultToXContent(builder, matchResult)) {
                    channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
                } else {
                    channel.sendResponse(new BytesRestResponse(RestStatus.INTERNAL_SERVER_ERROR, channel.newBuilder()));
                }
            };
        } else if (matchType.isDate()) {
            // getDateQueryResult declares no NameMatchingException, so this branch needs no
            // wrapping try block.
            DateMatchResult matchResult = getDateQueryResult(query);
            return channel -> {
                XContentBuilder builder = channel.newBuilder();
                if (addDateMatchResultToXContent(builder, matchResult)) {
                    channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
                } else {
                    channel.sendResponse(new BytesRestResponse(RestStatus.INTERNAL_SERVER_ERROR, channel.newBuilder()));
                }
            };
        } else if (matchType.isString()) {
            // The casts depend on the parser producing Strings for string types; any other runtime
            // type would throw ClassCastException here, inside prepareRequest.
            String s1 = (String) query.getData1();
            String s2 = (String) query.getData2();
            // Score is the Levenshtein-based similarity of the two strings; no parameter universe
            // or scorer is involved.
            double score = StringUtils.levenshteinSimilarity(s1, s2);
            return sendScoreOnlyResponse(score);
        } else if (matchType.isNumber()) {
            Number n1 = (Number) query.getData1();
            Number n2 = (Number) query.getData2();
            // Numbers, booleans and geo points are each scored by RescoreType, which yields one
            // double and no detail.
            double score = RescoreType.scoreNumbers(n1, n2);
            return sendScoreOnlyResponse(score);
        } else if (matchType == PairwiseMatchType.BOOLEAN) {
            Boolean b1 = (Boolean) query.getData1();
            Boolean b2 = (Boolean) query.getData2();
            double score = RescoreType.scoreBooleans(b1, b2);
            return sendScoreOnlyResponse(score);
        } else if (matchType == PairwiseMatchType.GEO_POINT) {
            GeoPoint gp1 = (GeoPoint) query.getData1();
            GeoPoint gp2 = (GeoPoint) query.getData2();
            double score = RescoreType.scoreGeoPoints(gp1, gp2);
            return sendScoreOnlyResponse(score);
        } else {
            // Any type not handled above gets a 200 response with an empty JSON object, {}.
            return channel -> {
                XContentBuilder builder = channel.newBuilder();
                builder.startObject();
                builder.endObject();
                channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
            };
        }
    }

    /**
     * Wraps a precomputed score in a consumer that writes {"score": value}, or sends a 500 if
     * writing fails.
     */
    private BaseRestHandler.RestChannelConsumer sendScoreOnlyResponse(double score) {
        return channel -> {
            XContentBuilder builder = channel.newBuilder();
            if (addScoreOnlyMatchResultToXContent(builder, score)) {
                channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
            } else {
                channel.sendResponse(new BytesRestResponse(RestStatus.INTERNAL_SERVER_ERROR, channel.newBuilder()));
            }
        };
    }

    /**
     * Picks scoring settings in one of three cases. With neither a universe nor a parameter map,
     * the scorer's default overload is used. A universe supplied on the query is used as is, and
     * any parameter map is ignored. Otherwise a universe is allocated from the map. In either of
     * the last two cases the universe is freed once scoring finishes.
     */
    private static MatchResult getNameQueryResult(PairwiseMatchQuery<Name> query) throws NameMatchingException {
        MatchScorer ms = MatchScorerService.findMatchScorer();
        Name name1 = query.getData1();
        Name name2 = query.getData2();
        // if paramUniverse is set use it and ignore parameters, else build one from parameters
        ParameterUniverse universe = query.getParameterUniverse();
        MatchResult matchResult;
        if (query.getParameterMap() == null && universe == null) {
            // Neither a universe nor parameters were given, so scoring uses the scorer's own
            // settings.
            matchResult = ms.getResult(name1, name2, true);
        } else {
            try {
                if (universe == null) {
                    // Only a parameter map was given: it is converted to settings and a universe
                    // is allocated from them.
                    universe = ParameterProfile.allocateSettingUniverse(ParameterUtils.mapToSettings(query.getParameterMap()));
                }
                try {
                    matchResult = ms.getResult(name1, name2, universe, true);
                } finally {
                    // Runs even if getResult throws, so the universe is freed on both success and
                    // failure. This includes a universe that came from the query.
                    ParameterProfile.freeSettingUniverse(universe);
                }
            } catch (ParameterException pe) {
                // Bad parameters surface as an unchecked exception from prepareRequest, not as an
                // error response built here.
                throw new RuntimeException(pe);
            }
        }
        return matchResult;
    }

    /**
     * Same three-way choice of settings and the same freeing of the universe as the name path,
     * applied to two address specs.
     */
    private static AddressMatchResult getAddressQueryResult(PairwiseMatchQuery<AddressSpec> query) throws NameMatchingException {
        MatchScorer ms = MatchScorerService.findMatchScorer();
        AddressSpec address1 = query.getData1();
        AddressSpec address2 = query.getData2();
        // if paramUniverse is set use it and ignore parameters, else build one from parameters
        ParameterUniverse universe = query.getParameterUniverse();
        AddressMatchResult matchResult;
        if (query.getParameterMap() == null && universe == null) {
            matchResult = ms.getResult(address1, address2, true);
        } else {
            try {
                if (universe == null) {
                    universe = ParameterProfile.allocateSettingUniverse(ParameterUtils.mapToSettings(query.getParameterMap()));
                }
                try {
                    matchResult = ms.getResult(address1, address2, universe, true);
                } finally {
                    ParameterProfile.freeSettingUniverse(universe);
                }
            } catch (ParameterException pe) {
                throw new RuntimeException(pe);
            }
        }
        return matchResult;
    }

    /**
     * Same settings handling as the name and address paths, for two date specs. Only
     * ParameterException is caught, because the date overloads declare no NameMatchingException.
     */
    private static DateMatchResult getDateQueryResult(PairwiseMatchQuery<DateSpec> query) {
        MatchScorer ms = MatchScorerService.findMatchScorer();
        DateSpec date1 = query.getData1();
        DateSpec date2 = query.getData2();
        // if paramUniverse is set use it and ignore parameters, else build one from parameters
        ParameterUniverse universe = query.getParameterUniverse();
        DateMatchResult matchResult;
        if (query.getParameterMap() == null && universe == null) {
            matchResult = ms.getResult(date1, date2, true);
        } else {
            try {
                if (universe == null) {
                    universe = ParameterProfile.allocateSettingUniverse(ParameterUtils.mapToSettings(query.getParameterMap()));
                }
                try {
                    matchResult = ms.getResult(date1, date2, universe, true);
                } finally {
                    ParameterProfile.freeSettingUniverse(universe);
                }
            } catch (ParameterException pe) {
                throw new RuntimeException(pe);
            }
        }
        return matchResult;
    }

    /**
     * Writes one JSON object with fixed keys: score, type, the two average LM bin values, then
     * arrays of span matches, annotations, left and right tokens, and final and other tuples, then
     * debugInfo. Returns false instead of throwing on IOException, and the builder may be left
     * partly written.
     */
    private static boolean addNameMatchResultToXContent(XContentBuilder builder, MatchResult matchResult) {
        try {
            builder.startObject();
            builder.field("score", matchResult.getScore());
            builder.field("type", matchResult.getType());
            builder.field("avgMatchedTokenLMBinLeft", matchResult.getAvgMatchedTokenLMBinLeft());
            builder.field("avgMatchedTokenLMBinRight", matchResult.getAvgMatchedTokenLMBinRight());
            builder.startArray("spanMatches");
            // Each span match becomes an object with its left span, right span and reason; a null
            // span is written as "".
            for (SpanMatch spanMatch : matchResult.getSpanMatches()) {
                builder.startObject();
                builder.field("leftSpan");
                addSpanToXContent(builder, spanMatch.getLeftSpan());
                builder.field("rightSpan");
                addSpanToXContent(builder, spanMatch.getRightSpan());
                builder.field("reason", spanMatch.getReason());
                builder.endObject();
            }
            builder.endArray();
            builder.startArray("annotations");
            // Each annotation records which parameter changed the score, with the score before and
            // after.
            for (MatchResultAnnotation annotation : matchResult.getAnnotations()) {
                builder.startObject();
                builder.field("type", annotation.getType());
                builder.field("parameter", annotation.getParameter());
                builder.field("oldScore", annotation.getOldScore());
                builder.field("newScore", annotation.getNewScore());
                builder.endObject();
            }
            builder.endArray();
            builder.startArray("leftTokens");
            for (MatchResultToken token : matchResult.getLeftTokens()) {
                addMatchResultTokenToXContent(builder, token);
            }
            builder.endArray();
            builder.startArray("rightTokens");
            for (MatchResultToken token : matchResult.getRightTokens()) {
                addMatchResultTokenToXContent(builder, token);
            }
            builder.endArray();
            builder.startArray("finalTuples");
            for (MatchResultTuple tuple : matchResult.getFinalTuples()) {
                addMatchResultTupleToXContent(builder, tuple);
            }
            builder.endArray();
            builder.startArray("otherTuples");
            for (MatchResultTuple tuple : matchResult.getOtherTuples()) {
                addMatchResultTupleToXContent(builder, tuple);
            }
            builder.endArray();
            builder.field("debugInfo", matchResult.getDebugInfo());
            builder.endObject();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * The top level carries score, type and annotations. Each address field pair then adds an
     * object naming its left and right fields, followed by that pair's nested MatchResult. The
     * nested part uses the name output's keys, but without type, annotations or the LM bin fields.
     */
    private static boolean addAddressMatchResultToXContent(XContentBuilder builder, AddressMatchResult matchResult) {
        try {
            builder.startObject();
            builder.field("score", matchResult.getScore());
            builder.field("type", matchResult.getType());
            builder.startArray("annotations");
            for (MatchResultAnnotation annotation : matchResult.getAnnotations()) {
                builder.startObject();
                builder.field("type", annotation.getType());
                builder.field("parameter", annotation.getParameter());
                builder.field("oldScore", annotation.getOldScore());
                builder.field("newScore", annotation.getNewScore());
                builder.endObject();
            }
            builder.endArray();
            builder.startArray("addressFieldPairResults");
            for (AddressFieldPairResult pairResult : matchResult.getAddressFieldPairResults()) {
                builder.startObject();
                // Score, spans, tokens, tuples and debug info for a pair all come from this nested
                // result, not from pairResult itself.
                MatchResult addressPairFieldMatchResult = pairResult.getMatchResult();
                builder.field("leftField", pairResult.getLeftField());
                builder.field("rightField", pairResult.getRightField());
                builder.field("score", addressPairFieldMatchResult.getScore());
                builder.startArray("spanMatches");
                for (SpanMatch spanMatch : addressPairFieldMatchResult.getSpanMatches()) {
                    builder.startObject();
                    builder.field("leftSpan");
                    addSpanToXContent(builder, spanMatch.getLeftSpan());
                    builder.field("rightSpan");
                    addSpanToXContent(builder, spanMatch.getRightSpan());
                    builder.field("reason", spanMatch.getReason());
                    builder.endObject();
                }
                builder.endArray();
                builder.startArray("leftTokens");
                for (MatchResultToken token : addressPairFieldMatchResult.getLeftTokens()) {
                    addMatchResultTokenToXContent(builder, token);
                }
                builder.endArray();
                builder.startArray("rightTokens");
                for (MatchResultToken token : addressPairFieldMatchResult.getRightTokens()) {
                    addMatchResultTokenToXContent(builder, token);
                }
                builder.endArray();
                builder.startArray("finalTuples");
                for (MatchResultTuple tuple : addressPairFieldMatchResult.getFinalTuples()) {
                    addMatchResultTupleToXContent(builder, tuple);
                }
                builder.endArray();
                builder.startArray("otherTuples");
                for (MatchResultTuple tuple : addressPairFieldMatchResult.getOtherTuples()) {
                    addMatchResultTupleToXContent(builder, tuple);
                }
                builder.endArray();
                builder.field("debugInfo", addressPairFieldMatchResult.getDebugInfo());
                builder.endObject();
            }
            builder.endArray();
            builder.endObject();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the date result's scores and penalty factors. Its components are embedded as a JSON
     * string under debugInfo, so clients receive escaped JSON inside a string value.
     */
    private static boolean addDateMatchResultToXContent(XContentBuilder builder, DateMatchResult matchResult) {
        try {
            // Serialization runs before startObject, so a Jackson failure leaves the builder
            // untouched. It runs inside doPrivileged so that the mapper acts with this code's own
            // permissions.
            String serialized = AccessController.doPrivileged((PrivilegedExceptionAction<String>) () -> MAPPER.writeValueAsString(matchResult.getComponents()));
            builder.startObject();
            builder.field("score", matchResult.getScore());
            builder.field("type", matchResult.getType());
            builder.field("preSwapPenaltyScore", matchResult.getPreSwapPenaltyScore());
            builder.field("swapPenaltyFactor", matchResult.getSwapPenaltyFactor());
            builder.field("preFinalBiasScore", matchResult.getPreFinalBiasScore());
            builder.field("finalBias", matchResult.getFinalBias());
            builder.field("debugInfo", serialized);
            builder.endObject();
            return true;
        } catch (PrivilegedActionException e) {
            // A Jackson failure is rethrown as ElasticsearchException rather than returning false,
            // so it does not take the 500 path used for IOException.
            throw new ElasticsearchException("Failed to serialize DateMatchResult", e);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Produces the minimal response shape {"score": value} used by every score-only type.
     */
    private static boolean addScoreOnlyMatchResultToXContent(XContentBuilder builder, double score) {
        try {
            builder.startObject();
            builder.field("score", score);
            builder.endObject();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * A null token is written as an empty string, not skipped, so the token array still has one
     * element per list entry.
     */
    private static void addMatchResultTokenToXContent(XContentBuilder builder, MatchResultToken token) throws IOException {
        if (token == null) {
            builder.value("");
            return;
        }
        builder.startObject();
        // field is the token's source field; originalData sits next to data, and spanStart and
        // spanEnd give the token's span bounds.
        builder.field("data", token.getData());
        builder.field("field", token.getField());
        builder.field("originalData", token.getOriginalData());
        builder.field("spanStart", token.getSpanStart());
        builder.field("spanEnd", token.getSpanEnd());
        builder.field("type", token.getType());
        builder.field("weight", token.getWeight());
        builder.endObject();
    }

    /**
     * A null tuple is written as "" for the same reason as tokens, keeping the array as long as
     * the list.
     */
    private static void addMatchResultTupleToXContent(XContentBuilder builder,
                                                      MatchResultTuple tuple) throws IOException {
        if (tuple == null) {
            builder.value("");
            return;
        }
        builder.startObject();
        // A tuple carries three scores: original, packing and final. It also holds a reason and
        // two index pairs for the left and right sides.
        builder.field("originalScore", tuple.getOriginalScore());
        builder.field("packingScore", tuple.getPackingScore());
        builder.field("score", tuple.getScore());
        builder.field("reason", tuple.getReason());
        builder.field("leftIndex0", tuple.getLeftIndex0());
        builder.field("leftIndex1", tuple.getLeftIndex1());
        builder.field("rightIndex0", tuple.getRightIndex0());
        builder.field("rightIndex1", tuple.getRightIndex1());
        builder.endObject();
    }

    /**
     * Used as the value after a field name, so a null span still gives its key a value (""), which
     * keeps the JSON object well formed.
     */
    private static void addSpanToXContent(XContentBuilder builder, Span span) throws IOException {
        if (span == null) {
            builder.value("");
            return;
        }
        builder.startObject();
        builder.field("start", span.getStart());
        builder.field("end", span.getEnd());
        // Length is taken from span.getLength() as given, not computed here from start and end.
        builder.field("length", span.getLength());
        builder.endObject();
    }
}
