package com.dorrolia.rni.es;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryRewriteContext;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;

/**
 * The function score query under the name <code>rni_function_score</code>, for the RNI score functions.
 */
public class RNIFunctionScoreQueryBuilder extends FunctionScoreQueryBuilder {
    public static final String NAME = "rni_function_score";

    public RNIFunctionScoreQueryBuilder(StreamInput in) throws IOException {
        super(in);
    }

    private RNIFunctionScoreQueryBuilder(FunctionScoreQueryBuilder functionScore) {
        super(functionScore.query(), functionScore.filterFunctionBuilders());
        scoreMode(functionScore.scoreMode());
        boostMode(functionScore.boostMode());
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
        XContentBuilder functionScore = XContentFactory.jsonBuilder().startObject();
        super.doXContent(functionScore, params);
        Map<String, Object> body = XContentHelper.convertToMap(BytesReference.bytes(functionScore.endObject()), true,
                functionScore.contentType()).v2();
        builder.field(NAME, body.get(FunctionScoreQueryBuilder.NAME));
    }

    @Override
    protected QueryBuilder doRewrite(QueryRewriteContext queryRewriteContext) throws IOException {
        QueryBuilder rewritten = super.doRewrite(queryRewriteContext);
        return rewritten == this ? this : new RNIFunctionScoreQueryBuilder((FunctionScoreQueryBuilder) rewritten);
    }
}
