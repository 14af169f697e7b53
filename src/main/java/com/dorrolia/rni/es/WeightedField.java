/*
 * Holds one per-field scoring entry: a field name, its RescoreType, a non-negative weight, a score
 * to use when the field is null, and either a query value or a ScoreFunctionBuilder. It renders
 * itself as XContent keyed by the field name and moves between nodes through writeTo and the
 * StreamInput constructor, which must keep the same field order.
 */
package com.dorrolia.rni.es;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.functionscore.ScoreFunctionBuilder;

final class WeightedField<T> implements ToXContent, Writeable {

    private final String field;
    private final RescoreType<T> rescoreType;
    private final double weight;
    private final double scoreIfNull;
    /**
     * Not final because the value constructors set only value and the function constructor sets
     * only scoreFunctionBuilder; the unset one stays null.
     */
    private T value;
    private ScoreFunctionBuilder scoreFunctionBuilder;

    WeightedField(String field, T value, RescoreType<T> rescoreType, double weight) {
        // Uses DocScoreFunctionBuilder.DEFAULT_SCORE_IF_NULL as the fallback score.
        this(field, value, rescoreType, weight, DocScoreFunctionBuilder.DEFAULT_SCORE_IF_NULL);
    }

    WeightedField(String field, T value, RescoreType<T> rescoreType, double weight, double scoreIfNull) {
        Objects.requireNonNull(field);
        Objects.requireNonNull(value);
        Objects.requireNonNull(rescoreType);
        // The weight check is an assert, so it runs only when assertions are enabled.
        assert weight >= 0 : "Weight cannot be negative";
        this.field = field;
        this.value = value;
        this.rescoreType = rescoreType;
        this.weight = weight;
        this.scoreIfNull = scoreIfNull;
    }

    /**
     * Builds an entry scored by a custom function instead of a value; value stays null, which
     * sends toXContent down the function branch.
     */
    WeightedField(String field, ScoreFunctionBuilder scoreFunctionBuilder, RescoreType<T> rescoreType, double weight, double scoreIfNull) {
        Objects.requireNonNull(field);
        Objects.requireNonNull(scoreFunctionBuilder);
        Objects.requireNonNull(rescoreType);
        assert weight >= 0 : "Weight cannot be negative";
        this.field = field;
        this.scoreFunctionBuilder = scoreFunctionBuilder;
        this.rescoreType = rescoreType;
        this.weight = weight;
        this.scoreIfNull = scoreIfNull;
    }

    /**
     * Reads in writeTo's order: field, type name resolved through RescoreType.ALL_TYPES, value
     * decoded by that type, optional function builder, weight, scoreIfNull.
     */
    WeightedField(StreamInput in) throws IOException {
        this.field = in.readString();
        this.rescoreType = RescoreType.ALL_TYPES.get(in.readString());
        this.value = rescoreType.readFromStream(in);
        this.scoreFunctionBuilder = in.readOptionalNamedWriteable(ScoreFunctionBuilder.class);
        this.weight = in.readDouble();
        this.scoreIfNull = in.readDouble();
    }

    String getField() {
        return field;
    }

    T getValue() {
        return value;
    }

    RescoreType<T> getRescoreType() {
        return rescoreType;
    }

    double getWeight() {
        return weight;
    }

    double getScoreIfNull() {
        return scoreIfNull;
    }

    ScoreFunctionBuilder getScoreFunctionBuilder() {
        return scoreFunctionBuilder;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // Output shape is an object named after the field, holding either the query value or the
        // wrapped custom function, then weight and scoreIfNull.
        builder.startObject(field);
        if (value != null) {
            builder.field(DocScoreFunctionParser.QUERY_VALUE.getPreferredName());
            if (rescoreType == null) {
                builder.value(value);
            } else {
                rescoreType.addToXContent(builder, value);
            }
        } else if (scoreFunctionBuilder != null) {
            // The function is nested inside CUSTOM_FUNCTION and then "function_score", giving two
            // objects to close afterwards.
            builder.startObject(DocScoreFunctionParser.CUSTOM_FUNCTION.getPreferredName());
            builder.startObject("function_score");
            scoreFunctionBuilder.toXContent(builder, ToXContent.EMPTY_PARAMS);
            builder.endObject();
            builder.endObject();
        } else {
            // Entries carry neither a value nor a function only if construction went wrong, so
            // this is reported as illegal state.
            throw new IllegalStateException("Both value and scoreFunctionBuilder are null for WeightedField: " + this);
        }
        builder.field(DocScoreFunctionParser.WEIGHT.getPreferredName(), weight);
        builder.field(DocScoreFunctionParser.SCORE_IF_NULL.getPreferredName(), scoreIfNull);
        return builder.endObject();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(field);
        // The type name goes first so the reader can resolve the RescoreType that decodes the
        // value.
        out.writeString(rescoreType.getTypeName());
        rescoreType.writeToStream(out, value);
        out.writeOptionalNamedWriteable(scoreFunctionBuilder);
        out.writeDouble(weight);
        out.writeDouble(scoreIfNull);
    }

    @Override
    public String toString() {
        return String.format("{field=%s, rescoreType=%s, weight=%f, scoreIfNull=%f, value=%s, scoreFunctionBuilder=%s}",
                field, rescoreType, weight, scoreIfNull, value, scoreFunctionBuilder);
    }
}
