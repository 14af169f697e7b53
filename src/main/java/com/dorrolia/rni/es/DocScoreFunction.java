/*
 * Scores a document as the weighted average of per-field similarity scores between query values
 * and the document's own field values. The constructor sorts the incoming fields into two groups.
 * Fields with their own score function builder, or with the rni_name, rni_date or rni_address
 * type, become ScoreFunctions in scoreFunctions; other fields stay in simpleFields and are scored
 * per document by their rescore type. For each index segment, getLeafScoreFunction builds an
 * RNILeafScoreFunction that turns every stored ScoreFunction into a LeafScoreFunction for that
 * segment. Its score and explainScore collect each field's optional score and weight, then average
 * them with compileScores.
 */
package com.dorrolia.rni.es;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.rlp.Pair;
import com.dorrolia.rni.es.plugin.RNIPlugin;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.address.AddressSpec;
import com.dorrolia.rni.match.date.DateSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.lucene.search.function.CombineFunction;
import org.elasticsearch.common.lucene.search.function.LeafScoreFunction;
import org.elasticsearch.common.lucene.search.function.ScoreFunction;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.fielddata.ScriptDocValues;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.index.query.functionscore.ScoreFunctionBuilder;
import org.elasticsearch.search.lookup.FieldLookup;
import org.elasticsearch.search.lookup.LeafSearchLookup;
import org.elasticsearch.search.lookup.LeafStoredFieldsLookup;
import org.elasticsearch.search.lookup.SourceLookup;

public class DocScoreFunction extends ScoreFunction {
    private static final Logger LOGGER = LogManager.getLogger(DocScoreFunction.class.getName());
    private final SearchExecutionContext searchExecutionContext;
    /**
     * Keyed by field name and filled only in the constructor; every RNILeafScoreFunction reads it
     * to build its own per-segment leaf functions.
     */
    private final Map<String, FieldInfo> scoreFunctions = new HashMap<>();
    /**
     * Fields with no builder and a non-RNI type. The WeightedField itself is kept, and its query
     * and document values are deserialized and compared per document in scoreField.
     */
    private final Map<String, WeightedField> simpleFields = new HashMap<>();

    /**
     * Contains score function information that can be processed independently of the LeafReaderContext.
     */
    private final class FieldInfo {
        private final ScoreFunction scoreFunction;
        private final double weight;
        /**
         * Score used when the document lacks the field. The value
         * DocScoreFunctionBuilder.DEFAULT_SCORE_IF_NULL (-1) means no substitute, so the field is
         * left out of the average.
         */
        private final double scoreIfNull;

        private FieldInfo(ScoreFunction scoreFunction, double weight, double scoreIfNull) {
            this.scoreFunction = scoreFunction;
            this.weight = weight;
            this.scoreIfNull = scoreIfNull;
        }
    }

    /**
     * Contains leaf score function information that can only be processed after receiving a LeafReaderContext.
     * Used by the RNILeafScoreFunction class.
     */
    private final class LeafFieldInfo {
        private final LeafScoreFunction leafScoreFunction;
        private final double weight;
        private final double scoreIfNull;

        private LeafFieldInfo(LeafScoreFunction leafScoreFunction, double weight, double scoreIfNull) {
            this.leafScoreFunction = leafScoreFunction;
            this.weight = weight;
            this.scoreIfNull = scoreIfNull;
        }
    }

    DocScoreFunction(Collection<WeightedField> fields,
                     SearchExecutionContext searchExecutionContext,
                     ParameterUniverse universe) throws IOException {
        // REPLACE makes this function's result replace the subquery score instead of being
        // combined with it.
        super(CombineFunction.REPLACE);
        this.searchExecutionContext = searchExecutionContext;
        for (WeightedField weightedField : fields) {
            String fieldName = weightedField.getField();
            // Only untyped fields that carry a value get their type from the field mapping; fields
            // with an explicit type skip this block.
            if (weightedField.getRescoreType() == RescoreType.UNSPECIFIED && weightedField.getValue() != null) {
                RescoreType derivedRT;
                try {
                    derivedRT = Utils.getRescoreTypeForField(fieldName, searchExecutionContext, LOGGER);
                } catch (ElasticsearchException e) {
                    // When no rescore type can be derived, the field is dropped completely, so
                    // even its scoreIfNull never counts.
                    continue;
                }
                // Only the three RNI types are rewritten. Any other derived type leaves the
                // WeightedField as it was, still UNSPECIFIED, for the code below.
                if (derivedRT.getTypeName().equals("rni_date")) {
                    RescoreType<DateSpec> dateRT = RescoreType.RNI_DATE;
                    DateSpec parsedDate = dateRT.deserialize(fieldName,
                        weightedField.getValue(), searchExecutionContext);
                    // The field is rebuilt with the parsed value and the concrete type, so the
                    // switch below can cast getValue to DateSpec.
                    weightedField = new WeightedField<DateSpec>(
                        fieldName, parsedDate, dateRT,
                        weightedField.getWeight(), weightedField.getScoreIfNull());
                } else if (derivedRT.getTypeName().equals("rni_name")) {
                    RescoreType<Name>  nameRT = RescoreType.RNI_NAME;
                    Name parsedName = nameRT.deserialize(fieldName,
                        weightedField.getValue(), searchExecutionContext);
                    weightedField = new WeightedField<Name>(
                        fieldName, parsedName, nameRT,
                        weightedField.getWeight(), weightedField.getScoreIfNull());
                } else if (derivedRT.getTypeName().equals("rni_address")) {
                    RescoreType<AddressSpec> addressRT = RescoreType.RNI_ADDRESS;
                    AddressSpec parsedAddress = addressRT.deserialize(fieldName,
                        weightedField.getValue(), searchExecutionContext);
                    weightedField = new WeightedField<AddressSpec>(
                        fieldName, parsedAddress, addressRT,
                        weightedField.getWeight(), weightedField.getScoreIfNull());
                }
            }
          
            RescoreType rescoreType = weightedField.getRescoreType();
            double weight = weightedField.getWeight();
            double scoreIfNull = weightedField.getScoreIfNull();
            ScoreFunctionBuilder scoreFunctionBuilder = weightedField.getScoreFunctionBuilder();

            // A score function builder takes precedence over any rescore type the field carries.
            if (scoreFunctionBuilder != null) {
                scoreFunctions.put(fieldName, new DocScoreFunction.FieldInfo(
                        scoreFunctionBuilder.toFunction(searchExecutionContext), weight, scoreIfNull));
            } else {
                String typeName = rescoreType.getTypeName();
                // RNI types are scored by functions backed by the field's index data, loaded once
                // here rather than per document.
                if (isRNIType(typeName)) {
                    IndexFieldData indexFieldData;
                    try {
                        indexFieldData = Utils.getFieldData(searchExecutionContext,
                                fieldName,
                                rescoreType.getTypeName(),
                                LOGGER);
                    } catch (ElasticsearchException e) {
                        // If the field data cannot be loaded, the field is skipped and contributes
                        // nothing, not even scoreIfNull.
                        continue;
                    }

                    MatchableScoreFunction scoreFunction;
                    switch (typeName) {
                        case "rni_name":
                            Name name = (Name) weightedField.getValue();
                            scoreFunction = new NameScoreFunction(
                                    name, indexFieldData, universe, searchExecutionContext,
                                    1.0, 0.0);
                            break;
                        case "rni_date":
                            DateSpec date = (DateSpec) weightedField.getValue();
                            scoreFunction = new DateScoreFunction(date, indexFieldData, universe, searchExecutionContext, 0.0);
                            break;
                        case "rni_address":
                            AddressSpec address = (AddressSpec) weightedField.getValue();
                            scoreFunction = new AddressScoreFunction(
                                    address, indexFieldData, universe, searchExecutionContext,
                                    0.0, 1.0, 0.0);
                            break;
                        default:
                            // Reached only when RNIPlugin.RNI_TYPES holds a type name that this
                            // switch does not handle.
                            throw new RuntimeException("Unsupported rescore type: " + typeName);
                    }

                    scoreFunctions.put(fieldName, new DocScoreFunction.FieldInfo(
                            scoreFunction, weight, scoreIfNull));
                } else {
                    // Everything else is scored later from stored fields, source or doc values,
                    // one document at a time.
                    simpleFields.put(fieldName, weightedField);
                }
            }
        }
    }

    private boolean isRNIType(String typeName) {
        return RNIPlugin.RNI_TYPES.contains(typeName);
    }

    /**
     * Per-segment scorer. Its lookup is repositioned to each document before reading, and the leaf
     * functions are built once for the segment.
     */
    private final class RNILeafScoreFunction extends LeafScoreFunction {
        private final LeafSearchLookup leafSearchLookup;
        private final Map<String, DocScoreFunction.LeafFieldInfo> leafScoreFunctions = new HashMap<>();

        private RNILeafScoreFunction(LeafReaderContext context) {
            // The lookup is bound to this segment, and setDocument must be called before doc(),
            // fields() or source() are read.
            leafSearchLookup = searchExecutionContext.lookup().getLeafSearchLookup(context);
            for (Map.Entry<String, DocScoreFunction.FieldInfo> entry : scoreFunctions.entrySet()) {
                String field = entry.getKey();
                ScoreFunction scoreFunction = entry.getValue().scoreFunction;
                double weight = entry.getValue().weight;
                double scoreIfNull = entry.getValue().scoreIfNull;
                try {
                    // An IOException for any single field fails the whole segment with an
                    // ElasticsearchException instead of skipping that field.
                    leafScoreFunctions.put(field, new DocScoreFunction.LeafFieldInfo(
                            scoreFunction.getLeafScoreFunction(context), weight, scoreIfNull));
                } catch (IOException e) {
                    String error = String.format("Error creating LeafScoreFunction for field %s", entry.getKey());
                    LOGGER.error(error, e);
                    throw new ElasticsearchException(error, e);
                }
            }
        }

        @Override
        public double score(int docId, float subQueryScore) throws IOException {
            // Every field's optional score and weight are collected, then reduced to their
            // weighted average.
            return compileScores(scoreAll(docId, subQueryScore).values());
        }

        /**
         * Returns a map associating each field from the document with its score and weight.
         * If a field has no score, it is mapped to an empty Optional.
         *
         * @param docId The document that is used to find field values
         * @param subQueryScore The query score to pass to the individual field scoring functions
         * @return A map of document fields to their respective scores and weights.
         */
        private Map<String, Pair<Optional<Double>, Double>> scoreAll(int docId, float subQueryScore) throws IOException {
            Map<String, Pair<Optional<Double>, Double>> result = new HashMap<>();
            // Positions the lookup on this document; the doc-value and source reads below depend
            // on it.
            leafSearchLookup.setDocument(docId);
            LeafStoredFieldsLookup fieldsLookup = leafSearchLookup.fields();
            SourceLookup sourceLookup = leafSearchLookup.source();

            for (Map.Entry<String, DocScoreFunction.LeafFieldInfo> entry : leafScoreFunctions.entrySet()) {
                String fieldName = entry.getKey();
                LeafScoreFunction leafScoreFunction = entry.getValue().leafScoreFunction;
                double weight = entry.getValue().weight;
                double scoreIfNull = entry.getValue().scoreIfNull;
                ScriptDocValues scriptDocValues = (ScriptDocValues) leafSearchLookup.doc().get(fieldName);
                Optional<Double> score;
                // Applies when the document has no value for the field, or the weight is zero,
                // negative or NaN. The field gets scoreIfNull if one is set, otherwise an empty
                // score that compileScores ignores. For example, weight 0 with scoreIfNull 0.5
                // yields a present score with weight 0, which adds nothing to either total.
                if (!(weight > 0) || scriptDocValues.size() <= 0) {
                    if (scoreIfNull != DocScoreFunctionBuilder.DEFAULT_SCORE_IF_NULL) {
                        score = Optional.of(scoreIfNull);
                    } else {
                        score = Optional.empty();
                    }
                } else {
                    // The leaf function is called only when the document has at least one doc
                    // value for the field.
                    score = Optional.of(leafScoreFunction.score(docId, subQueryScore));
                }
                // The weight is recorded even for an empty score; compileScores counts it only
                // when the score is present.
                result.put(fieldName, new Pair<>(score, weight));
            }

            for (WeightedField<?> weightedField : simpleFields.values()) {
                Optional<Double> score = scoreField(fieldsLookup, sourceLookup, weightedField);
                result.put(weightedField.getField(), new Pair<>(score, weightedField.getWeight()));
            }

            return result;
        }

        /**
         * Calculates the score for the given {@param weightedField}.
         *
         * @param fieldsLookup The {@link LeafStoredFieldsLookup} used to get the value of a field that is not searchable
         * @param sourceLookup The {@link SourceLookup} used to get the value of a searchable field
         * @param weightedField The weighted field whose value from the doc should be scored according to the query value
         * @param <T> The type of the field that is being scored
         * @return An Optional that will contain the calculated score.
         *         An empty Optional will only be returned if
         *         - the weight is not positive
         *         - the field doesn't exist in the doc and the scoreIfNull is not specified (is -1).
         */
        private <T> Optional<Double> scoreField(LeafStoredFieldsLookup fieldsLookup,
                                                SourceLookup sourceLookup,
                                                WeightedField<T> weightedField) {
            String fieldName = weightedField.getField();
            double weight = weightedField.getWeight();

            // Unlike the RNI path in scoreAll, a non-positive weight returns empty here even when
            // scoreIfNull is set.
            if (weight > 0) {
                Object indexObject = null;
                MappedFieldType fieldType = searchExecutionContext.getFieldType(fieldName);
                // A field that is not indexed has no source or doc-value path here, so it is read
                // only from stored fields.
                if (!fieldType.isSearchable()) {
                    // Fields that are not indexed are read from the stored fields
                    FieldLookup fieldLookup = fieldsLookup.get(fieldName);
                    if (!fieldLookup.isEmpty()) {
                        indexObject = fieldLookup.getValue();
                    }
                } else {
                    // Prefer the raw value from the source, fall back to the doc values
                    if (!sourceLookup.extractRawValues(fieldName).isEmpty()) {
                        // Only the first raw value is scored, so a multi-valued field is compared
                        // on its first element alone.
                        indexObject = sourceLookup.extractRawValues(fieldName).get(0);
                    } else {
                        try {
                            ScriptDocValues scriptDocValues = (ScriptDocValues) leafSearchLookup.doc().get(fieldName);
                            if (scriptDocValues.size() > 0) {
                                // Doc values are the fallback when the source has no value; again
                                // only the first value is used.
                                indexObject = scriptDocValues.get(0);
                            }
                        } catch (IllegalArgumentException e) {
                            // No doc values available for this field; it is left out of the score
                            LOGGER.warn("The value of '" + fieldName + "' cannot be obtained for rescoring in the doc_score function. " +
                                "This field will not be factored into the score.");
                            // The extra hint is logged only for text fields.
                            if (fieldType.typeName().equals("text")) {
                                LOGGER.warn("'" + fieldType.typeName() + "' fields need to be stored to be used in " +
                                    "doc_score functions on nested fields of this type.");
                            }
                        }
                    }
                }

                if (indexObject != null) {
                    // The type is derived from the mapping and the query value is deserialized
                    // again for every document scored, not once per query.
                    RescoreType<T> rescoreType = Utils.getRescoreTypeForField(
                            weightedField.getField(),
                            searchExecutionContext,
                            LOGGER);
                    T queryValue = rescoreType.deserialize(weightedField.getField(),
                            weightedField.getValue(), searchExecutionContext);
                    T indexValue = rescoreType.deserialize(weightedField.getField(),
                            indexObject, searchExecutionContext);
                    double score = rescoreType.score(queryValue, indexValue);
                    // Checked only when assertions are enabled; otherwise a score outside [0, 1]
                    // passes straight into the average.
                    assert (0.0 <= score && score <= 1.0)
                            : String.format("Score should be in range [0, 1], was %f", score);
                    return Optional.of(score);
                }
                // The document lacks the field: scoreIfNull is used unless it equals the -1
                // default.
                if (weightedField.getScoreIfNull() != DocScoreFunctionBuilder.DEFAULT_SCORE_IF_NULL)
                    return Optional.of(weightedField.getScoreIfNull());
            }

            return Optional.empty();
        }

        /**
         * Calculates the weighted average of all scores.
         * Does not consider any field that has no score.
         *
         * If the sum of weights is 0, will return 0 for the score.
         *
         * @param scoresAndWeights A list of pair of scores (optional double) and weight (double)
         * @return The final score of the combination
         */
        private double compileScores(Collection<Pair<Optional<Double>, Double>> scoresAndWeights) {
            // Example: scores 0.8 (weight 2), 0.5 (weight 1) and an empty score (weight 3) give
            // (1.6 + 0.5) / 3 = 0.7. The empty score's weight is not added.
            double totalWeight = 0.0;
            double totalScore = 0.0;
            for (Pair<Optional<Double>, Double> scoreAndWeight : scoresAndWeights) {
                Optional<Double> score = scoreAndWeight.getFirst();
                double weight = scoreAndWeight.getSecond();
                if (score.isPresent()) {
                    totalScore += weight * score.get();
                    totalWeight += weight;
                }
            }

            // The total weight is zero when no score is present or all present weights are zero;
            // returning 0 here avoids dividing zero by zero.
            if (totalWeight == 0.0) {
                return 0.0;
            }
            return totalScore / totalWeight;
        }

        @Override
        public Explanation explainScore(int docId, Explanation subQueryScore) throws IOException {
            // Follows the scoring steps but collects one FieldExplanation per scored field and
            // emits them as a JSON string.
            leafSearchLookup.setDocument(docId);
            LeafStoredFieldsLookup fieldsLookup = leafSearchLookup.fields();
            SourceLookup sourceLookup = leafSearchLookup.source();

            ArrayList<DocScoreFunction.FieldExplanation> explanations = new ArrayList<>();
            // RNI and builder-based fields come first, then simple fields, so explanation order
            // follows the two maps.
            getExplanationsFromScoreFunctions(
                    leafScoreFunctions, explanations, docId, subQueryScore);

            for (WeightedField<?> weightedField : simpleFields.values()) {
                Optional<Double> score = scoreField(fieldsLookup, sourceLookup, weightedField);
                // Simple fields with an empty score are left out of the explanation and of its
                // average.
                if (score.isPresent()) {
                    DocScoreFunction.FieldExplanation fe = new DocScoreFunction.FieldExplanation(
                            weightedField.getField(), weightedField.getWeight(),
                            weightedField.getScoreIfNull(), score.get(), "\"\"");
                    explanations.add(fe);
                }
            }

            ArrayList<String> expls = new ArrayList<>();
            ArrayList<Pair<Optional<Double>, Double>> scores = new ArrayList<>();
            for (DocScoreFunction.FieldExplanation fe : explanations) {
                // The field name is placed inside quotes, while the explanation goes in unquoted.
                // A description from a leaf function therefore appears as-is in the JSON.
                String expl = "{\"field_name\":\"" + fe.fieldName
                        + "\",\"weight\":" + fe.weight
                        + ",\"score_if_null\":" + fe.scoreIfNull
                        + ",\"score\":" + fe.score
                        + ",\"explanation\":" + fe.explanation + "}";

                expls.add(expl);
                // Every listed field has a present score, so the explained total is the weighted
                // average of exactly the listed entries.
                scores.add(new Pair<>(Optional.of(fe.score), fe.weight));
            }

            double finalScore = compileScores(scores);
            String explain = String.format("{\"%s\":{\"fields\":[%s]}}",
                    DocScoreFunctionBuilder.NAME, String.join(",", expls));
            // The JSON string becomes the explanation's description, and the score is narrowed to
            // float.
            return Explanation.match((float) finalScore, explain);
        }

        private void getExplanationsFromScoreFunctions(Map<String, LeafFieldInfo> scoreFunctions,
                                                       ArrayList<FieldExplanation> explanations,
                                                       int docId,
                                                       Explanation subQueryScore) {
            for (Map.Entry<String, DocScoreFunction.LeafFieldInfo> entry : scoreFunctions.entrySet()) {
                String fieldName = entry.getKey();
                LeafScoreFunction leafScoreFunction = entry.getValue().leafScoreFunction;
                double weight = entry.getValue().weight;
                double scoreIfNull = entry.getValue().scoreIfNull;
                // Mirrors scoreAll: the leaf function is consulted only for a positive weight and
                // at least one doc value. Otherwise the scoreIfNull branch applies.
                if (weight > 0 && fieldExistsInIndex(fieldName)) {
                    try {
                        Explanation ex = leafScoreFunction.explainScore(docId, subQueryScore);
                        DocScoreFunction.FieldExplanation fe = new DocScoreFunction.FieldExplanation(
                                fieldName, weight, scoreIfNull, ex.getValue().doubleValue(), ex.getDescription());
                        explanations.add(fe);
                    } catch (IOException e) {
                        // A failing explanation only prints the stack trace, and that field is
                        // left out of the explanation and its total.
                        e.printStackTrace();
                    }
                } else if (scoreIfNull != DocScoreFunctionBuilder.DEFAULT_SCORE_IF_NULL) {
                    // The entry records scoreIfNull as the score, even when the weight is not
                    // positive; with weight 0 it adds nothing to the total.
                    DocScoreFunction.FieldExplanation fe = new DocScoreFunction.FieldExplanation(
                            fieldName, weight, scoreIfNull, scoreIfNull, "\"score_if_null\"");
                    explanations.add(fe);
                }
            }
        }

        boolean fieldExistsInIndex(String fieldName) {
            // Relies on explainScore having already positioned the lookup on the document. The
            // check is true when the field has at least one doc value.
            return ((ScriptDocValues) leafSearchLookup.doc().get(fieldName)).size() > 0;
        }
    }

    /**
     * One field's row in the explanation JSON, and also its score and weight for the recomputed
     * total.
     */
    private final class FieldExplanation {
        private final String fieldName;
        private final double weight;
        private final double scoreIfNull;
        private final double score;
        private final String explanation;

        private FieldExplanation(String fieldName, double weight, double scoreIfNull, double score, String explanation) {
            this.fieldName = fieldName;
            this.weight = weight;
            this.scoreIfNull = scoreIfNull;
            this.score = score;
            this.explanation = explanation;
        }
    }

    @Override
    public LeafScoreFunction getLeafScoreFunction(LeafReaderContext ctx) throws IOException {
        // A new scorer is built per segment, so per-segment leaf functions and lookups are never
        // shared between segments.
        return new DocScoreFunction.RNILeafScoreFunction(ctx);
    }

    @Override
    public boolean needsScores() {
        // Returning true makes the engine compute the subquery score that score and explainScore
        // pass on to each field's leaf function.
        return true;
    }

    @Override
    protected boolean doEquals(ScoreFunction o) {
        // Equality includes the search execution context, so functions built for different
        // contexts never compare equal.
        DocScoreFunction that = (DocScoreFunction) o;
        return Objects.equals(searchExecutionContext, that.searchExecutionContext)
            && Objects.equals(scoreFunctions, that.scoreFunctions)
            && Objects.equals(simpleFields, that.simpleFields);
    }

    @Override
    protected int doHashCode() {
        return Objects.hash(searchExecutionContext, scoreFunctions, simpleFields);
    }
}
