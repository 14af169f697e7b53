package com.dorrolia.rni.es;

import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.lucene.search.function.ScoreFunction;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.SearchExecutionContext;

/**
 * It scores match of name fields with a given name.
 */
public class NameScoreFunctionBuilder extends RNIScoreFunctionBuilder<NameScoreFunctionBuilder> {

    /**
     * Parser for name_score function.
     */
    public static final NameScoreFunctionParser PARSER = new NameScoreFunctionParser();

    /**
     * name_score.
     */
    public static final String NAME = "name_score";

    /**
     * Field name of the indexed name data; fixed at construction and never null.
     */
    private final String field;
    private NameBuilder queryNameBuilder;
    /**
     * Accepted range is (0, 1]; the default of 1.0 sits at the upper bound.
     */
    private double windowSizeAllowance = 1.0;
    /**
     * Left at 0.0 unless set, so by default no candidate is discarded for its pre-existing score.
     */
    private double scoreToRescoreRestriction;

    /**
     * Constructs a name script score function with a given field name.
     * @param fieldName the name of the indexed field used to contain name data.
     */
    public NameScoreFunctionBuilder(String fieldName) {
        Objects.requireNonNull(fieldName);
        field = fieldName;
    }

    /**
     * Reads fields in exactly the order doWriteTo writes them; change both together or nodes will
     * misread the stream.
     */
    public NameScoreFunctionBuilder(StreamInput in) throws IOException {
        super(in);
        field = in.readString();
        queryNameBuilder = Utils.readNameBuilder(in);
        windowSizeAllowance = in.readDouble();
        scoreToRescoreRestriction = in.readDouble();
    }

    /**
     * Write order must match the StreamInput constructor: field, name builder, allowance,
     * restriction.
     */
    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        super.doWriteTo(out);
        out.writeString(field);
        Utils.writeNameBuilder(out, queryNameBuilder);
        out.writeDouble(windowSizeAllowance);
        out.writeDouble(scoreToRescoreRestriction);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Set the query name against which we score.  There is no required
     * format as such. Use of the {@link com.dorrolia.rni.match.NameBuilder#fromName} method
     * to create a builder from processed names is supported. Note that processed
     * names carry information about language and hint language.
     * @param queryName the name.
     * @return this function.
     */
    public NameScoreFunctionBuilder queryName(NameBuilder queryName) {
        Objects.requireNonNull(queryName);
        this.queryNameBuilder = queryName;
        return this;
    }

    /**
     * Set the query name against which we score.  The utility will attempt to infer language and such, but providing
     * a {@link com.dorrolia.rni.match.NameBuilder} with more information will enhance the result.
     * @param queryName the name.
     * @return this function.
     */
    public NameScoreFunctionBuilder queryName(String queryName) {
        Objects.requireNonNull(queryName);
        this.queryNameBuilder = NameBuilder.data(queryName);
        return this;
    }

    /**
     * Set the query name to be used.
     * @param queryName the name.
     * @return this function.
     */
    public NameScoreFunctionBuilder queryName(Name queryName) {
        Objects.requireNonNull(queryName);
        this.queryNameBuilder = NameBuilder.fromName(queryName);
        return this;
    }

    /**
     * Set the window size allowance.
     * @param windowSizeAllowance the allowance, in the range (0, 1].
     * @return  the function builder.
     */
    public NameScoreFunctionBuilder windowSizeAllowance(double windowSizeAllowance) {
        // Zero is rejected and 1.0 accepted, so 0.5 passes while 0.0 and 1.01 throw.
        if ((windowSizeAllowance <= 0.0) || (windowSizeAllowance > 1.0)) {
            throw new IllegalArgumentException(String.format("Window size allowance must be in range (0, 1], was [%f]", windowSizeAllowance));
        }
        this.windowSizeAllowance = windowSizeAllowance;
        return this;
    }

    /**
     * Set the score to rescore restriction for ranker model.
     * @param scoreToRescoreRestriction the restriction. Pre-existing score multiplied by this value determines the lower score limit.
     *                                  Candidates with lower pre-existing score will be discarded.
     * @return  the function builder.
     */
    public NameScoreFunctionBuilder scoreToRescoreRestriction(double scoreToRescoreRestriction) {
        // Zero is allowed; for example 0.8 with a pre-existing score of 10 sets the lower limit at
        // 8.
        if (scoreToRescoreRestriction < 0.0) {
            throw new IllegalArgumentException(String.format("Score to rescore restriction cannot be negative, was [%f]", scoreToRescoreRestriction));
        }
        this.scoreToRescoreRestriction = scoreToRescoreRestriction;
        return this;
    }


    /**
     * Ends with endObject but opens no object itself, so the object must already be open when this
     * runs; the query name is written only when one has been set.
     */
    @Override
    protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        super.doXContent(builder, params);
        builder.field(NameScoreFunctionParser.QUERY_FIELD.getPreferredName(), field);
        if (queryNameBuilder != null) {
            builder.field(NameScoreFunctionParser.QUERY_NAME.getPreferredName());
            NameXContent.addNameBuilderToBuilder(builder, queryNameBuilder);
        }
        builder.field(NameScoreFunctionParser.WINDOW_SIZE_ALLOWANCE.getPreferredName(), windowSizeAllowance);
        builder.field(NameScoreFunctionParser.SCORE_TO_RESCORE_RESTRICTION.getPreferredName(), scoreToRescoreRestriction);
        builder.endObject();
    }

    /**
     * Requires a query name to have been set, and builds a fresh Name from the builder on each
     * call.
     */
    protected ScoreFunction doToFunction(SearchExecutionContext context) {
        return new NameScoreFunction(queryNameBuilder.build(),
                Utils.getFieldData(context, field, "rni_name", LOGGER),
                getUniverse(),
                context,
                windowSizeAllowance,
                scoreToRescoreRestriction);
    }

    /**
     * Double.compare makes NaN equal to itself and 0.0 differ from -0.0, which keeps equality
     * consistent with doHashCode.
     */
    @Override
    protected boolean doEquals(NameScoreFunctionBuilder o) {
        return super.doEquals(o)
                && Objects.equals(queryNameBuilder, o.queryNameBuilder)
                && Objects.equals(field, o.field)
                && Double.compare(o.windowSizeAllowance, windowSizeAllowance) == 0
                && Double.compare(o.scoreToRescoreRestriction, scoreToRescoreRestriction) == 0;
    }

    /**
     * Hashes the same fields that doEquals compares, so equal builders get equal hashes.
     */
    @Override
    protected int doHashCode() {
        return Objects.hash(super.doHashCode(), queryNameBuilder, field, windowSizeAllowance, scoreToRescoreRestriction);
    }
}
