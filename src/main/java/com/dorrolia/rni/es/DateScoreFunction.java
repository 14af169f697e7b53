package com.dorrolia.rni.es;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rni.es.plugin.MatchScorerService;
import com.dorrolia.rni.index.internal.IndexFields;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.date.DateSpecBuilder;
import com.dorrolia.rni.match.internal.DateMatchResult;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.lucene.search.function.LeafScoreFunction;
import org.elasticsearch.common.lucene.search.function.ScoreFunction;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.query.SearchExecutionContext;

/**
 * Scores the dates stored in a document against a query date.
 */
public class DateScoreFunction extends MatchableScoreFunction<DateSpec> {
    private static final Logger LOGGER = LogManager.getLogger(DateScoreFunction.class);
    /**
     * The parameter set is loaded once for the class, so allowNullValue applies to every instance.
     */
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(DateScoreFunction.Params.class);

    private final double minScoreToCheck;

    /**
     * Score function for performing matches between a query date and date(s) in the document.
     *
     * @param queryDate           The query date, as requested by the API call.
     * @param dateFieldData       the Date IndexFieldData
     */
    DateScoreFunction(DateSpec queryDate, IndexFieldData<?> dateFieldData,
                      ParameterUniverse universe, SearchExecutionContext searchExecutionContext,
                      double minScoreToCheck) {
        super(queryDate, dateFieldData, universe, searchExecutionContext);
        this.minScoreToCheck = minScoreToCheck;
    }

    public static class Params extends StaticParameterSet {
        boolean allowNullValue;

        @Override
        protected void setUp() {
            allowNullValue = getBoolean("allowNullValue");
        }
    }

    public static double scoreDate(IndexReader reader, String queryDate, String dateField, int docId) {
        DateSpec queryDateSpec = DateSpecBuilder.dateFromString(queryDate);
        return scoreDate(reader, queryDateSpec, dateField, docId);
    }

    public static double scoreDate(IndexReader reader, DateSpec queryDate, String dateField, int docId) {
        Document doc;
        try {
            // docId here is an id of the given reader, not of a leaf.
            doc = reader.document(docId);
        } catch (IOException e) {
            String error = String.format("Failed to get document with ID %d: ", docId);
            LOGGER.error(error, e);
            throw new ElasticsearchException(error, e);
        }
        // Stored dates are read from the DATE_STORE sub-field, named by appending its name to the
        // date field with a dot.
        String fullFieldName =  dateField + "." + IndexFields.DATE_STORE.fieldName();
        BytesRef[] bytesRefs = doc.getBinaryValues(fullFieldName);
        // This path always scores with the STANDARD universe, not the function's own universe.
        return scoreDate(ParameterUniverse.STANDARD, queryDate, bytesRefs).getScore();
    }

    private static DateMatchResult scoreDate(ParameterUniverse universe, DateSpec queryDate,
                                final BytesRef[] indexDateBytes) {
        // The result is the best match over all stored dates. For example, dates scoring 0.4 and
        // 0.9 give 0.9; with no dates, or no score above zero, the result is ZERO.
        DateMatchResult maxScore = DateMatchResult.ZERO;
        for (final BytesRef bytesRef : indexDateBytes) {
            DateSpec indexDate = DateSpec.deserialize(bytesRef.bytes, bytesRef.offset);
            DateMatchResult result;
            try {
                // With 'allowNullValue', a date with no year, month, day or century counts as a null
                // value and scores zero
                if (PARAM.allowNullValue && !indexDate.isYearSpecified() && !indexDate.isMonthSpecified() &&
                        !indexDate.isDaySpecified() && !indexDate.isCenturySpecified()) {
                    // A skipped date keeps the current best result and never reaches the scorer.
                    continue;
                }

               result = AccessController.doPrivileged((PrivilegedExceptionAction<DateMatchResult>) () ->
                       MatchScorerService.findMatchScorer(universe).getResult(queryDate, indexDate));
            } catch (PrivilegedActionException e) {
                LOGGER.error("Failed to match dates: ", e);
                throw new ElasticsearchException("Failed to match dates: ", e);
            }
            // The strict comparison keeps the first of equally scored dates.
            if (result.getScore() > maxScore.getScore()) {
                maxScore = result;
            }
        }

        return maxScore;
    }

    private final class DateLeafScoreFunction extends MatchableLeafScoreFunction {
        private final Map<Integer, Float> queryScores;

        private DateLeafScoreFunction(LeafReaderContext context, IndexFieldData indexFieldData,
                                      TopDocs topDocs, int topN) {
            super(context, indexFieldData, topDocs, topN, DateScoreFunction.this.searchExecutionContext);
            this.queryScores = new HashMap<>();
            // The leaf function cannot score without the binary date doc values, so it fails as
            // soon as it is built.
            if (byteData == null) {
                LOGGER.error("Failed to get Date data");
                throw new NullPointerException("Failed to get Date data");
            }
            // queryScores is filled only here; when it stays empty, every document's dates are
            // scored.
            if ((minScoreToCheck > 0) && rescoring()) {
                for (ScoreDoc doc : this.topDocs.scoreDocs) {
                    queryScores.put(doc.doc, doc.score);
                }
            }
        }

        @Override
        public double score(int docId, float subQueryScore) throws IOException {
            return getResult(docId).getScore();
        }

        private DateMatchResult getResult(int docId) throws IOException {
            // With rescoring and a positive minScoreToCheck, a document whose query score falls
            // below the threshold gets ZERO without reading its dates. For example, with a
            // threshold of 0.5, a query score of 0.3 scores 0.
            if (queryScores.size() > 0) {
                // topDocs hold index-wide ids, so the leaf id is mapped before the lookup.
                int absDocId = absDocId(docId);
                Float queryScore = queryScores.get(absDocId);
                if (queryScore != null && queryScore < minScoreToCheck) {
                    return DateMatchResult.ZERO;
                }
            }

            // A document with no date doc values scores ZERO.
            if (byteData.advanceExact(docId)) {
                // the doc values reuse their BytesRef, so each value is copied
                BytesRef[] bytesRefs = new BytesRef[byteData.docValueCount()];
                for (int i = 0; i < byteData.docValueCount(); i++) {
                    bytesRefs[i] = byteData.nextValue().clone();
                }
                return scoreDate(parameterUniverse, queryMatchable, bytesRefs);
            } else {
                return DateMatchResult.ZERO;
            }
        }

        @Override
        public Explanation explainScore(int docId, Explanation subQueryScore) throws IOException {
            DateMatchResult result = getResult(docId);
            String serialized;
            try {
                serialized = AccessController.doPrivileged((PrivilegedExceptionAction<String>) () ->
                        mapper.writeValueAsString(result));
            } catch (PrivilegedActionException e) {
                LOGGER.error("Failed to serialize DateMatchResult", e);
                throw new ElasticsearchException("Failed to serialize DateMatchResult", e);
            }
            // The match result's score is narrowed to float for the Explanation, and its
            // serialized form becomes the description.
            return Explanation.match((float)result.getScore(), serialized);
        }
    }

    @Override
    public LeafScoreFunction getLeafScoreFunction(LeafReaderContext ctx) {
        return new DateLeafScoreFunction(ctx, indexFieldData, null, -1);
    }

    @Override
    MatchableLeafScoreFunction getLeafScoreFunction(LeafReaderContext context, TopDocs topDocs, int topN) {
        return new DateLeafScoreFunction(context, indexFieldData, topDocs, topN);
    }

    @Override
    protected boolean doEquals(ScoreFunction other) {
        DateScoreFunction that = (DateScoreFunction) other;
        return super.doEquals(other) &&
                Double.compare(that.minScoreToCheck, minScoreToCheck) == 0;
    }

    @Override
    protected int doHashCode() {
        // Includes minScoreToCheck, so functions that differ only in threshold are not equal and
        // hash differently.
        return Objects.hash(super.doHashCode(), minScoreToCheck);
    }
}
