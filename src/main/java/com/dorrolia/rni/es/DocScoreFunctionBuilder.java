/*
 * Collects per-field query values as WeightedFields keyed by field name and turns them into a
 * DocScoreFunction at query time. The queryName, queryDate and queryAddress methods tag values
 * with a concrete RNI type. queryField leaves the type UNSPECIFIED, so DocScoreFunction derives it
 * from the mapping, and queryScoreFunction stores another score function builder for a field.
 * Shorter overloads fill in a weight of 1.0 and a scoreIfNull of -1, which means no substitute
 * score. The fields are written to and read from the stream as a list, and appear in XContent
 * under the fields object.
 */
package com.dorrolia.rni.es;

import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rni.match.address.AddressSpec;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.date.DateSpecBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.lucene.search.function.ScoreFunction;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.index.query.functionscore.ScoreFunctionBuilder;

public class DocScoreFunctionBuilder extends RNIScoreFunctionBuilder<DocScoreFunctionBuilder> {
    public static final DocScoreFunctionParser PARSER = new DocScoreFunctionParser();
    public static final String NAME = "doc_score";
    static final double DEFAULT_WEIGHT = 1.0;
    /**
     * Sentinel compared by exact equality in DocScoreFunction: a missing field is left out of the
     * average only when scoreIfNull is exactly -1.0, while any other value, including other
     * negatives, is used as the score.
     */
    static final double DEFAULT_SCORE_IF_NULL = -1.0;
    /**
     * Keyed by field name, so a second call for the same field replaces the earlier entry,
     * whatever its type.
     */
    private final Map<String, WeightedField> weightedFields = new HashMap<>();

    public DocScoreFunctionBuilder() {
        super();
    }

    public DocScoreFunctionBuilder(StreamInput in) throws IOException {
        super(in);
        // Rebuilds the map from the list written by doWriteTo. Because the map is keyed by field
        // name, duplicate names in the stream keep the last one.
        List<WeightedField> weightedFieldsList = in.readList(WeightedField::new);
        for (WeightedField weightedField : weightedFieldsList) {
            weightedFields.put(weightedField.getField(), weightedField);
        }
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        super.doWriteTo(out);
        // Written after the superclass state; the stream constructor reads in the same order, so
        // the two must change together.
        out.writeList(new ArrayList<>(weightedFields.values()));
    }

    @Override
    public String getName() {
        return NAME;
    }

    public DocScoreFunctionBuilder queryName(String field, String queryName) {
        return queryName(field, queryName, DEFAULT_WEIGHT);
    }

    public DocScoreFunctionBuilder queryName(String field, String queryName, double weight) {
        return queryName(field, queryName, weight, DEFAULT_SCORE_IF_NULL);
    }

    public DocScoreFunctionBuilder queryName(String field, String queryName, double weight, double scoreIfNull) {
        // The plain string is turned into a Name here, at build time, before the query runs.
        Name name = NameBuilder.data(queryName).build();
        weightedFields.put(field, new WeightedField<>(field, name, RescoreType.RNI_NAME, weight, scoreIfNull));
        return this;
    }

    public DocScoreFunctionBuilder queryName(String field, Name queryName) {
        return queryName(field, queryName, DEFAULT_WEIGHT);
    }

    public DocScoreFunctionBuilder queryName(String field, Name queryName, double weight) {
        return queryName(field, queryName, weight, DEFAULT_SCORE_IF_NULL);
    }

    public DocScoreFunctionBuilder queryName(String field, Name queryName, double weight, double scoreIfNull) {
        weightedFields.put(field, new WeightedField<>(field, queryName, RescoreType.RNI_NAME, weight, scoreIfNull));
        return this;
    }

    public DocScoreFunctionBuilder queryDate(String field, DateSpec queryDate) {
        return queryDate(field, queryDate, DEFAULT_WEIGHT);
    }

    public DocScoreFunctionBuilder queryDate(String field, DateSpec queryDate, double weight) {
        return queryDate(field, queryDate, weight, DEFAULT_SCORE_IF_NULL);
    }

    public DocScoreFunctionBuilder queryDate(String field, DateSpec queryDate, double weight, double scoreIfNull) {
        weightedFields.put(field, new WeightedField<>(field, queryDate, RescoreType.RNI_DATE, weight, scoreIfNull));
        return this;
    }

    public DocScoreFunctionBuilder queryDate(String field, String queryDate) {
        return queryDate(field, queryDate, DEFAULT_WEIGHT);
    }

    public DocScoreFunctionBuilder queryDate(String field, String queryDate, double weight) {
        return queryDate(field, queryDate, weight, DEFAULT_SCORE_IF_NULL);
    }

    public DocScoreFunctionBuilder queryDate(String field, String queryDate, double weight, double scoreIfNull) {
        weightedFields.put(
                field,
                new WeightedField<>(
                        field,
                        DateSpecBuilder.dateFromString(queryDate),
                        RescoreType.RNI_DATE,
                        weight,
                        scoreIfNull));
        return this;
    }

    public DocScoreFunctionBuilder queryAddress(String field, AddressSpec queryAddress) {
        return queryAddress(field, queryAddress, DEFAULT_WEIGHT);
    }

    public DocScoreFunctionBuilder queryAddress(String field, AddressSpec queryAddress, double weight) {
        return queryAddress(field, queryAddress, weight, DEFAULT_SCORE_IF_NULL);
    }

    public DocScoreFunctionBuilder queryAddress(String field,
                                                AddressSpec queryAddress,
                                                double weight,
                                                double scoreIfNull) {
        weightedFields.put(field, new WeightedField<>(field, queryAddress, RescoreType.RNI_ADDRESS, weight, scoreIfNull));
        return this;
    }

    public DocScoreFunctionBuilder queryField(String field, Object queryValue) {
        return queryField(field, queryValue, DEFAULT_WEIGHT);
    }

    public DocScoreFunctionBuilder queryField(String field, Object queryValue, double weight) {
        return queryField(field, queryValue, weight, DEFAULT_SCORE_IF_NULL);
    }

    public DocScoreFunctionBuilder queryField(String field, Object queryValue, double weight, double scoreIfNull) {
        // A null queryValue fails here with a NullPointerException from getClass. Array values are
        // rejected outright.
        if (queryValue.getClass().isArray()) {
            throw new IllegalArgumentException("Trying to query an array where arrays aren't supported");
        }

        // UNSPECIFIED makes DocScoreFunction look up the field's mapping and deserialize this
        // value into an RNI type, if the field has one.
        weightedFields.put(field, new WeightedField<>(
                field, queryValue, RescoreType.UNSPECIFIED, weight, scoreIfNull));
        return this;
    }

    public DocScoreFunctionBuilder queryScoreFunction(String field,
                                                      ScoreFunctionBuilder scoreFunctionBuilder) {
        return queryScoreFunction(field, scoreFunctionBuilder, DEFAULT_WEIGHT);
    }

    public DocScoreFunctionBuilder queryScoreFunction(String field,
                                                      ScoreFunctionBuilder scoreFunctionBuilder,
                                                      double weight) {
        return queryScoreFunction(field, scoreFunctionBuilder, weight, DEFAULT_SCORE_IF_NULL);
    }

    public DocScoreFunctionBuilder queryScoreFunction(String field,
                                                      ScoreFunctionBuilder scoreFunctionBuilder,
                                                      double weight,
                                                      double scoreIfNull) {
        // DocScoreFunction reads this entry through getScoreFunctionBuilder before it considers
        // the rescore type, and turns the builder into a function per query.
        weightedFields.put(field, new WeightedField<Object>(field, scoreFunctionBuilder, RescoreType.UNSPECIFIED, weight, scoreIfNull));
        return this;
    }

    @Override
    protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        super.doXContent(builder, params);
        // Each WeightedField writes itself inside a single fields object, named by the parser's
        // preferred field name.
        builder.startObject(DocScoreFunctionParser.FIELDS.getPreferredName());
        for (WeightedField<?> weightedField : weightedFields.values()) {
            weightedField.toXContent(builder, params);
        }
        builder.endObject();
        // The method opens one object but closes two, so the extra endObject must match an object
        // started before this method runs.
        builder.endObject();
    }

    @Override
    protected ScoreFunction doToFunction(SearchExecutionContext context) throws IOException {
        // A new DocScoreFunction is built for each context, from the current fields and the
        // parameter universe held by the superclass.
        return new DocScoreFunction(weightedFields.values(), context, getUniverse());
    }

    @Override
    protected boolean doEquals(DocScoreFunctionBuilder o) {
        // Two builders are equal only when the superclass state and every field entry are equal.
        return super.doEquals(o) && Objects.equals(weightedFields, o.weightedFields);
    }

    @Override
    protected int doHashCode() {
        return Objects.hash(super.doHashCode(), weightedFields);
    }
}
