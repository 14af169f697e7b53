/*
 * Holds the parameters of an address_score request: the target field, the query address and three
 * numeric tuning values, validated as they are set. It is written to and read from the transport
 * stream, rendered back to XContent, and turned into an AddressScoreFunction at search time by
 * doToFunction. The stream constructor reads fields in exactly the order doWriteTo writes them,
 * after the superclass state.
 */
package com.dorrolia.rni.es;

import com.dorrolia.rni.match.address.AddressField;
import com.dorrolia.rni.match.address.AddressSpec;
import com.dorrolia.rni.match.address.AddressSpecBuilder;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.lucene.search.function.ScoreFunction;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.SearchExecutionContext;

public class AddressScoreFunctionBuilder extends RNIScoreFunctionBuilder<AddressScoreFunctionBuilder> {
    public static final AddressScoreFunctionParser PARSER = new AddressScoreFunctionParser();
    public static final String NAME = "address_score";

    private final String field;
    /**
     * Stays null until queryAddress is called; doToFunction calls build on it, so a query address
     * must be set first.
     */
    private AddressSpecBuilder queryAddressBuilder;
    /**
     * Zero leaves the min-score fallback in the leaf function switched off.
     */
    private double minScoreToCheck;
    /**
     * Defaults to 1.0, the upper end of the accepted range (0, 1], and matches the parser's
     * default.
     */
    private double windowSizeAllowance = 1.0;
    private double scoreToRescoreRestriction;

    AddressScoreFunctionBuilder(String fieldName) {
        Objects.requireNonNull(fieldName);
        this.field = fieldName;
    }

    /**
     * Read from a stream.
     */
    public AddressScoreFunctionBuilder(StreamInput in) throws IOException {
        // The read order must mirror doWriteTo exactly, or every later value is decoded from the
        // wrong bytes.
        super(in);
        field = in.readString();
        queryAddressBuilder = Utils.readAddressSpec(in);
        minScoreToCheck = in.readDouble();
        windowSizeAllowance = in.readDouble();
        scoreToRescoreRestriction = in.readDouble();
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        super.doWriteTo(out);
        out.writeString(field);
        Utils.writeAddressSpec(out, queryAddressBuilder);
        out.writeDouble(minScoreToCheck);
        out.writeDouble(windowSizeAllowance);
        out.writeDouble(scoreToRescoreRestriction);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Parses a free-text address into a spec and then applies the same basic-field filtering as
     * the AddressSpec overload.
     */
    public AddressScoreFunctionBuilder queryAddress(String queryAddress) {
        Objects.requireNonNull(queryAddress);
        return queryAddress(AddressSpecBuilder.parse(queryAddress).build());
    }

    /**
     * Copies only the non-null BASIC_FIELDS into a fresh builder; any other fields of the given
     * spec are dropped and any earlier query address is replaced.
     */
    public AddressScoreFunctionBuilder queryAddress(AddressSpec queryAddress) {
        Objects.requireNonNull(queryAddress);
        AddressSpecBuilder addressSpecBuilder = new AddressSpecBuilder();
        for (AddressField af : AddressField.BASIC_FIELDS) {
            if (queryAddress.get(af) != null) {
                addressSpecBuilder.put(af, queryAddress.get(af));
            }
        }
        queryAddressBuilder = addressSpecBuilder;
        return this;
    }

    @Deprecated
    public AddressScoreFunctionBuilder minScoreToCheck(double minScoreToCheck) {
        // Zero is accepted and disables the fallback; only negative values are rejected.
        if (minScoreToCheck < 0) {
            throw new IllegalArgumentException(String.format("Min score to check cannot be negative, was [%f]",
                minScoreToCheck));
        }
        this.minScoreToCheck = minScoreToCheck;
        return this;
    }

    public AddressScoreFunctionBuilder windowSizeAllowance(double windowSizeAllowance) {
        // The lower bound is exclusive: 0 is rejected, while 0.5 and 1 are accepted and 1.0001 is
        // rejected.
        if (windowSizeAllowance <= 0 || windowSizeAllowance > 1) {
            throw new IllegalArgumentException(String.format("Window size allowance must be in range (0, 1], was [%f]",
                windowSizeAllowance));
        }
        this.windowSizeAllowance = windowSizeAllowance;
        return this;
    }

    public AddressScoreFunctionBuilder scoreToRescoreRestriction(double scoreToRescoreRestriction) {
        // Zero is accepted; only negative values are rejected.
        if (scoreToRescoreRestriction < 0) {
            throw new IllegalArgumentException(String.format("Score to rescore restriction cannot be negative, was [%f]",
                scoreToRescoreRestriction));
        }
        this.scoreToRescoreRestriction = scoreToRescoreRestriction;
        return this;
    }

    @Override
    protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        super.doXContent(builder, params);
        builder.field(AddressScoreFunctionParser.QUERY_FIELD.getPreferredName(), field);
        // The query address is written only when set, and then every basic field is emitted,
        // including those whose value is null.
        if (queryAddressBuilder != null) {
            builder.startObject(AddressScoreFunctionParser.QUERY_ADDRESS.getPreferredName());
            AddressSpec addressSpec = queryAddressBuilder.build();
            for (AddressField af : AddressField.BASIC_FIELDS) {
                builder.field(af.getName(), addressSpec.get(af));
            }
            builder.endObject();
        }
        builder.field(AddressScoreFunctionParser.WINDOW_SIZE_ALLOWANCE.getPreferredName(), windowSizeAllowance);
        builder.field(AddressScoreFunctionParser.SCORE_TO_RESCORE_RESTRICTION.getPreferredName(),
                scoreToRescoreRestriction);
        builder.field(AddressScoreFunctionParser.MIN_SCORE_TO_CHECK.getPreferredName(), minScoreToCheck);
        builder.endObject();
    }

    @Override
    protected ScoreFunction doToFunction(SearchExecutionContext context) {
        // Field data is looked up for the configured field with the "rni_address" type name before
        // the function is built.
        return new AddressScoreFunction(queryAddressBuilder.build(),
                Utils.getFieldData(context, field, "rni_address", LOGGER), getUniverse(), context,
                minScoreToCheck, windowSizeAllowance, scoreToRescoreRestriction);
    }

    @Override
    protected boolean doEquals(AddressScoreFunctionBuilder o) {
        // Compares the same five values that doHashCode hashes, keeping equals and hashCode
        // consistent.
        return super.doEquals(o) && Objects.equals(queryAddressBuilder, o.queryAddressBuilder) &&
                Objects.equals(field, o.field) &&
                Double.compare(minScoreToCheck, o.minScoreToCheck) == 0 &&
                Double.compare(o.windowSizeAllowance, windowSizeAllowance) == 0 &&
                Double.compare(o.scoreToRescoreRestriction, scoreToRescoreRestriction) == 0;
    }

    @Override
    protected int doHashCode() {
        return Objects.hash(super.doHashCode(), queryAddressBuilder, field, minScoreToCheck, windowSizeAllowance,
                scoreToRescoreRestriction);
    }
}
