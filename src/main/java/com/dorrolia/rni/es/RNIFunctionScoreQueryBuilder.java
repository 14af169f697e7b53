/*
 * Parses the ordinary function_score syntax under its own query name. When building the Lucene
 * query it wraps each MatchableScoreFunction, bare or inside a filter, in an adapter that reads a
 * FirstPass holder shared with the resulting RNIFunctionScoreQuery. A rescorer calls setFirstPass
 * on that query before scoring; until then the wrapped functions score as they would without
 * first-pass hits. Serialisation renders the parent's function_score body and nests it under this
 * query's name. doRewrite wraps any new builder the parent returns, so the name and behaviour
 * outlast rewriting.
 */
package com.dorrolia.rni.es;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.lucene.search.function.CombineFunction;
import org.elasticsearch.common.lucene.search.function.FunctionScoreQuery;
import org.elasticsearch.common.lucene.search.function.LeafScoreFunction;
import org.elasticsearch.common.lucene.search.function.ScoreFunction;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryRewriteContext;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;

/**
 * The function score query under the name <code>rni_function_score</code>, for the RNI score functions. Used as
 * the <code>rni_query</code> rescore query, it hands the first-pass hits to the RNI score functions, so that their
 * <code>window_size_allowance</code>, <code>score_to_rescore_restriction</code> and <code>min_score_to_check</code>
 * take effect.
 */
public class RNIFunctionScoreQueryBuilder extends FunctionScoreQueryBuilder {
    public static final String NAME = "rni_function_score";

    /**
     * Reads the parent's wire format unchanged; only getWriteableName tells the two apart.
     */
    public RNIFunctionScoreQueryBuilder(StreamInput in) throws IOException {
        super(in);
    }

    /**
     * Copies the settings of a plain FunctionScoreQueryBuilder, which is how fromXContent and
     * doRewrite turn the parent's result into this type. The boost mode and min score are copied
     * only when present. A null boost mode leaves the default, and a null Float min score would
     * fail when unboxed for the float setter.
     */
    private RNIFunctionScoreQueryBuilder(FunctionScoreQueryBuilder functionScore) {
        super(functionScore.query(), functionScore.filterFunctionBuilders());
        scoreMode(functionScore.scoreMode());
        if (functionScore.boostMode() != null) {
            boostMode(functionScore.boostMode());
        }
        maxBoost(functionScore.maxBoost());
        if (functionScore.getMinScore() != null) {
            setMinScore(functionScore.getMinScore());
        }
        boost(functionScore.boost());
        queryName(functionScore.queryName());
    }

    public static RNIFunctionScoreQueryBuilder fromXContent(XContentParser parser) throws IOException {
        return new RNIFunctionScoreQueryBuilder(FunctionScoreQueryBuilder.fromXContent(parser));
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }

    @Override
    protected void doXContent(XContentBuilder builder, Params params) throws IOException {
        // The parent writes a whole {"function_score": {...}} object into a scratch builder. That
        // output is parsed back to a map, and only its inner body is written under NAME. For
        // example, the parent's output {"function_score": {"query": ...}} becomes
        // "rni_function_score": {"query": ...}.
        XContentBuilder functionScore = XContentFactory.jsonBuilder().startObject();
        super.doXContent(functionScore, params);
        Map<String, Object> body = XContentHelper.convertToMap(BytesReference.bytes(functionScore.endObject()), true,
                functionScore.contentType()).v2();
        builder.field(NAME, body.get(FunctionScoreQueryBuilder.NAME));
    }

    @Override
    protected Query doToQuery(SearchExecutionContext context) throws IOException {
        FunctionScoreQuery query = (FunctionScoreQuery) super.doToQuery(context);
        // With no functions there is nothing to hand first-pass hits to, so the parent's query is
        // used as it is.
        if (query.getFunctions().length == 0) {
            return query;
        }
        // One holder for all the wrapped functions and the returned query, so a single
        // setFirstPass call reaches every one of them.
        FirstPass firstPass = new FirstPass();
        // Works on a copy, so the array returned by getFunctions is not altered in place.
        ScoreFunction[] functions = query.getFunctions().clone();
        for (int i = 0; i < functions.length; i++) {
            if (functions[i] instanceof MatchableScoreFunction) {
                functions[i] = new FirstPassScoreFunction((MatchableScoreFunction<?>) functions[i], firstPass);
            } else if (functions[i] instanceof FunctionScoreQuery.FilterScoreFunction
                    && ((FunctionScoreQuery.FilterScoreFunction) functions[i]).function instanceof MatchableScoreFunction) {
                // A filtered function keeps its filter; only the inner RNI function is wrapped.
                // Functions of any other kind stay unchanged.
                FunctionScoreQuery.FilterScoreFunction filtered = (FunctionScoreQuery.FilterScoreFunction) functions[i];
                functions[i] = new FunctionScoreQuery.FilterScoreFunction(filtered.filter,
                        new FirstPassScoreFunction((MatchableScoreFunction<?>) filtered.function, firstPass));
            }
        }
        // The score mode and max boost come from this builder, while the sub-query, combine
        // function and min score come from the parent's query.
        return new RNIFunctionScoreQuery(query.getSubQuery(), scoreMode(), functions, query.getCombineFunction(),
                query.getMinScore(), maxBoost(), firstPass);
    }

    /**
     * The Lucene query of <code>rni_function_score</code>.
     */
    public static final class RNIFunctionScoreQuery extends FunctionScoreQuery {
        private final FirstPass firstPass;

        private RNIFunctionScoreQuery(Query subQuery, ScoreMode scoreMode, ScoreFunction[] functions,
                                      CombineFunction combineFunction, Float minScore, float maxBoost,
                                      FirstPass firstPass) {
            super(subQuery, scoreMode, functions, combineFunction, minScore, maxBoost);
            this.firstPass = firstPass;
        }

        /**
         * Hands the first-pass hits to the RNI score functions, for rescoring.
         *
         * @param topDocs the first-pass hits, sorted by score and rescaled so that the best scores 1
         * @param topN the number of first-pass hits
         */
        public void setFirstPass(TopDocs topDocs, int topN) {
            firstPass.topDocs = topDocs;
            firstPass.topN = topN;
        }
    }

    /**
     * The first-pass hits of a rescore, once the rescorer has handed them.
     */
    private static final class FirstPass {
        /**
         * Volatile, because setFirstPass and the per-segment scoring may run on different threads.
         */
        private volatile TopDocs topDocs;
        private volatile int topN;
    }

    /**
     * An RNI score function that scores with the first-pass hits when there are some.
     */
    private static final class FirstPassScoreFunction extends ScoreFunction {
        private final MatchableScoreFunction<?> function;
        private final FirstPass firstPass;

        FirstPassScoreFunction(MatchableScoreFunction<?> function, FirstPass firstPass) {
            // Combines with the query score the same way the wrapped function does by default.
            super(function.getDefaultScoreCombiner());
            this.function = function;
            this.firstPass = firstPass;
        }

        @Override
        public LeafScoreFunction getLeafScoreFunction(LeafReaderContext ctx) throws IOException {
            TopDocs topDocs = firstPass.topDocs;
            // Before setFirstPass, topDocs is null and the function scores a segment without hits;
            // afterwards it also receives the hits and their count.
            return topDocs == null ? function.getLeafScoreFunction(ctx)
                    : function.getLeafScoreFunction(ctx, topDocs, firstPass.topN);
        }

        @Override
        public boolean needsScores() {
            return function.needsScores();
        }

        @Override
        public float getWeight() {
            return function.getWeight();
        }

        @Override
        protected boolean doEquals(ScoreFunction other) {
            // Equality and hash depend only on the wrapped function and ignore the hits held. Two
            // wrappers of equal functions are therefore equal; the cast relies on
            // ScoreFunction.equals having already compared the classes.
            return function.equals(((FirstPassScoreFunction) other).function);
        }

        @Override
        protected int doHashCode() {
            return function.hashCode();
        }
    }

    @Override
    protected QueryBuilder doRewrite(QueryRewriteContext queryRewriteContext) throws IOException {
        QueryBuilder rewritten = super.doRewrite(queryRewriteContext);
        // The same instance means nothing changed. Otherwise the parent returned a new
        // FunctionScoreQueryBuilder, which is rebuilt as this type so the RNI name and wrapping
        // are not lost.
        return rewritten == this ? this : new RNIFunctionScoreQueryBuilder((FunctionScoreQueryBuilder) rewritten);
    }
}
