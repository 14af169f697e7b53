/*
 * Builds an Elasticsearch rescorer request that reruns a query over the top hits and combines its
 * score with the original score. A request arrives either as JSON through fromXContent, which
 * fills an InnerBuilder through the static parser and then calls build, or as a transport stream
 * read by the StreamInput constructor. It leaves as JSON through doXContent or as bytes through
 * doWriteTo. Before execution, rewrite may swap in a rewritten query. innerBuildContext then
 * converts the query into its executable form and copies the two weights and the score mode into
 * an RNIRescorer.RNIRescoreContext sized by the window.
 */
package com.dorrolia.rni.es.rescorer;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import org.elasticsearch.common.ParseField;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.xcontent.ObjectParser;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.index.query.AbstractQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryRewriteContext;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.search.rescore.QueryRescoreMode;
import org.elasticsearch.search.rescore.RescoreContext;
import org.elasticsearch.search.rescore.RescorerBuilder;

/**
 * The RNI rescore query builder.
 */
public class RNIRescorerBuilder extends RescorerBuilder<RNIRescorerBuilder> {
    /**
     * Used as the parser name, the writeable name and the JSON object key that wraps the four
     * fields in doXContent.
     */
    public static final String NAME = "rni_query";

    // Scoring default constants.
    public static final float DEFAULT_RESCORE_QUERYWEIGHT = 1.0f;
    /**
     * The builder and InnerBuilder share these defaults, so a JSON request that omits a field gets
     * the same value as one built in code: original-query weight 0, rescore weight 1 and mode Max.
     */
    public static final float DEFAULT_QUERYWEIGHT = 0.0f;
    public static final QueryRescoreMode DEFAULT_SCORE_MODE = QueryRescoreMode.Max;

    // Object parser for parsing the query.
    private static final ParseField RESCORE_QUERY_FIELD = new ParseField("rescore_query");
    /**
     * These names are used both when parsing and when writing in doXContent, so doXContent output
     * parses back through fromXContent.
     */
    private static final ParseField QUERY_WEIGHT_FIELD = new ParseField("query_weight");
    private static final ParseField RESCORE_QUERY_WEIGHT_FIELD = new ParseField("rescore_query_weight");
    private static final ParseField SCORE_MODE_FIELD = new ParseField("score_mode");

    /**
     * The parser fills a mutable InnerBuilder because the constructor needs the query up front,
     * while JSON fields may come in any order. No supplier is given, so every parse must be handed
     * a fresh InnerBuilder, as fromXContent does.
     */
    private static final ObjectParser<InnerBuilder, Void> QUERY_RESCORE_PARSER = new ObjectParser<>(NAME, null);

    static {
        // The nested query is parsed as any registered query type. An IOException is rethrown as a
        // ParsingException that carries the parser's token location.
        QUERY_RESCORE_PARSER.declareObject(InnerBuilder::setQueryBuilder, (parser, c) -> {
            try {
                return AbstractQueryBuilder.parseInnerQueryBuilder(parser);
            } catch (IOException e) {
                throw new ParsingException(parser.getTokenLocation(), "Could not parse inner query", e);
            }
        }, RESCORE_QUERY_FIELD);
        QUERY_RESCORE_PARSER.declareFloat(InnerBuilder::setQueryWeight, QUERY_WEIGHT_FIELD);
        QUERY_RESCORE_PARSER.declareFloat(InnerBuilder::setRescoreQueryWeight, RESCORE_QUERY_WEIGHT_FIELD);
        // score_mode is read as a string and converted with QueryRescoreMode.fromString, so it
        // takes the lower-case names that doXContent writes, for example "max".
        QUERY_RESCORE_PARSER.declareString((struct, value) -> struct.setScoreMode(QueryRescoreMode.fromString(value)), SCORE_MODE_FIELD);
    }

    /**
     * Required and fixed for the instance; rewrite makes a new builder instead of replacing it.
     */
    private final QueryBuilder queryBuilder;
    private float rescoreQueryWeight = DEFAULT_RESCORE_QUERYWEIGHT;
    private float queryWeight = DEFAULT_QUERYWEIGHT;
    private QueryRescoreMode scoreMode = DEFAULT_SCORE_MODE;

    /**
     * Creates a rescorer builder for the given query.
     * @param queryBuilder the query to score.
     */
    public RNIRescorerBuilder(QueryBuilder queryBuilder) {
        // This check also covers JSON without rescore_query, because InnerBuilder.build passes its
        // still-null query to this constructor.
        if (queryBuilder == null) {
            throw new IllegalArgumentException("rescore_query cannot be null");
        }
        this.queryBuilder = queryBuilder;
    }

    public RNIRescorerBuilder(StreamInput in) throws IOException {
        super(in);
        // Fields must be read in the order doWriteTo writes them: query, score mode, rescore
        // weight, query weight. The two floats look the same on the wire, so swapping them would
        // silently exchange the weights instead of failing.
        this.queryBuilder = in.readNamedWriteable(QueryBuilder.class);
        this.scoreMode = QueryRescoreMode.readFromStream(in);
        this.rescoreQueryWeight = in.readFloat();
        this.queryWeight = in.readFloat();
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeNamedWriteable(queryBuilder);
        scoreMode.writeTo(out);
        out.writeFloat(rescoreQueryWeight);
        out.writeFloat(queryWeight);
    }

    @Override
    protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject(NAME);
        builder.field(RESCORE_QUERY_FIELD.getPreferredName(), queryBuilder);
        builder.field(QUERY_WEIGHT_FIELD.getPreferredName(), queryWeight);
        builder.field(RESCORE_QUERY_WEIGHT_FIELD.getPreferredName(), rescoreQueryWeight);
        // Locale.ROOT keeps the output independent of the default locale, so for example Max is
        // always written as "max".
        builder.field(SCORE_MODE_FIELD.getPreferredName(), scoreMode.name().toLowerCase(Locale.ROOT));
        builder.endObject();
    }

    public static RNIRescorerBuilder fromXContent(XContentParser parser) throws IOException {
        // If rescore_query is missing, the failure surfaces here as an IllegalArgumentException
        // from build.
        InnerBuilder innerBuilder = QUERY_RESCORE_PARSER.parse(parser, new InnerBuilder(), null);
        return innerBuilder.build();
    }

    @Override
    protected RescoreContext innerBuildContext(int windowSize, SearchExecutionContext context) throws IOException {
        // The context gets the window size at construction, then the query converted by toQuery
        // against this shard's SearchExecutionContext, both weights and the score mode, all passed
        // through as they are.
        RNIRescorer.RNIRescoreContext rescoreContext = new RNIRescorer.RNIRescoreContext(windowSize);

        // Query parts
        rescoreContext.setQuery(queryBuilder.toQuery(context));
        rescoreContext.setQueryWeight(queryWeight);
        rescoreContext.setRescoreQueryWeight(rescoreQueryWeight);
        rescoreContext.setScoreMode(scoreMode);
        return rescoreContext;
    }

    @Override
    public final int hashCode() {
        int hashCode = super.hashCode();
        // Mixes the superclass hash with the same four fields that equals compares, so equal
        // builders get equal hashes.
        return 31 * hashCode + Objects.hash(scoreMode, queryWeight, rescoreQueryWeight, queryBuilder);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The getClass comparison means an instance of any other class, subclasses included, is
        // never equal.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final RNIRescorerBuilder other = (RNIRescorerBuilder) obj;
        // The floats are boxed and compared with Float.equals, so NaN equals NaN while 0.0f and
        // -0.0f are unequal.
        return super.equals(obj)
                && Objects.equals(scoreMode, other.scoreMode)
                && Objects.equals(queryWeight, other.queryWeight)
                && Objects.equals(rescoreQueryWeight, other.rescoreQueryWeight)
                && Objects.equals(queryBuilder, other.queryBuilder);
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }

    /**
     *
     * @return the query builder.
     */
    public QueryBuilder getRescoreQuery() {
        return this.queryBuilder;
    }

    /**
     * Sets the original query weight for rescoring. The default is <tt>0.0</tt>;
     *
     * @param queryWeight the weight
     * @return this for chaining
     */
    public RNIRescorerBuilder setQueryWeight(float queryWeight) {
        this.queryWeight = queryWeight;
        return this;
    }

    /**
     * Gets the original query weight for rescoring. The default is <tt>0.0</tt>;
     * @return query weight.
     */
    public float getQueryWeight() {
        return queryWeight;
    }

    /**
     * Sets the RNI weight for rescoring. The default is <tt>1.0</tt>;
     * @param rescoreQueryWeight weight.
     * @return this for chaining
     */
    public RNIRescorerBuilder setRescoreQueryWeight(float rescoreQueryWeight) {
        this.rescoreQueryWeight = rescoreQueryWeight;
        return this;
    }

    /**
     * Gets the RNI query weight for rescoring. The default is <tt>1.0</tt>;
     * @return score query weight.
     */
    public float getRescoreQueryWeight() {
        return rescoreQueryWeight;
    }

    /**
     * Sets the original query score mode. The default is <tt>max</tt>.
     * @param scoreMode score mode.
     * @return this for chaining.
     */
    public RNIRescorerBuilder setScoreMode(QueryRescoreMode scoreMode) {
        this.scoreMode = scoreMode;
        return this;
    }
    /**
     * Gets the original query score mode. The default is <tt>max</tt>.
     * @return score mode.
     */
    public QueryRescoreMode getScoreMode() {
        return scoreMode;
    }

    @Override
    public RescorerBuilder<RNIRescorerBuilder> rewrite(QueryRewriteContext ctx) throws IOException {
        QueryBuilder rewritten = queryBuilder.rewrite(ctx);
        // Returning the same instance when the query is unchanged lets the caller tell by identity
        // that rewriting has settled.
        if (rewritten == queryBuilder) {
            return this;
        }
        // The constructor takes only the query, so the weights, the mode and any window size must
        // be copied over by hand.
        RNIRescorerBuilder rewrittenRescoreBuilder = new RNIRescorerBuilder(rewritten);
        rewrittenRescoreBuilder.setQueryWeight(queryWeight);
        rewrittenRescoreBuilder.setRescoreQueryWeight(rescoreQueryWeight);
        rewrittenRescoreBuilder.setScoreMode(scoreMode);
        // The window size is copied only when one was set, so an unset window stays unset.
        if (windowSize() != null) {
            rewrittenRescoreBuilder.windowSize(windowSize());
        }
        return rewrittenRescoreBuilder;
    }


    /**
     * Collects parsed fields and starts from the outer class's defaults, so any field the JSON
     * omits keeps its default.
     */
    private static class InnerBuilder {
        private QueryBuilder queryBuilder;
        private float rescoreQueryWeight = DEFAULT_RESCORE_QUERYWEIGHT;
        private float queryWeight = DEFAULT_QUERYWEIGHT;
        private QueryRescoreMode scoreMode = DEFAULT_SCORE_MODE;

        void setQueryBuilder(QueryBuilder queryBuilder) {
            this.queryBuilder = queryBuilder;
        }

        RNIRescorerBuilder build() {
            // This throws if rescore_query was never parsed, because queryBuilder is still null.
            RNIRescorerBuilder queryRescoreBuilder = new RNIRescorerBuilder(queryBuilder);
            queryRescoreBuilder.setQueryWeight(queryWeight);
            queryRescoreBuilder.setRescoreQueryWeight(rescoreQueryWeight);
            queryRescoreBuilder.setScoreMode(scoreMode);
            return queryRescoreBuilder;
        }

        void setQueryWeight(float queryWeight) {
            this.queryWeight = queryWeight;
        }

        void setRescoreQueryWeight(float rescoreQueryWeight) {
            this.rescoreQueryWeight = rescoreQueryWeight;
        }

        void setScoreMode(QueryRescoreMode scoreMode) {
            this.scoreMode = scoreMode;
        }
    }
}
