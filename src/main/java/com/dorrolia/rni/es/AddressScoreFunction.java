/*
 * Scores each document by matching a query address against the addresses stored in a binary
 * doc-values field and keeping the best match. The constructor checks SpecialPermission and
 * computes term statistics once, and each segment then gets an AddressLeafScoreFunction. Those
 * leaf functions share the outer queryScores map and usingMinScoreToCheck flag, which they may
 * fill from first-pass query scores so that documents below a threshold skip full matching.
 * Address matching and result serialization run inside AccessController.doPrivileged. A static
 * entry point scores one document from its stored fields instead, always using the standard
 * universe.
 */
package com.dorrolia.rni.es;

import com.dorrolia.it.unimi.dsi.fastutil.ints.Int2DoubleOpenHashMap;
import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.rni.es.plugin.MatchScorerService;
import com.dorrolia.rni.index.AddressIndexQuery;
import com.dorrolia.rni.index.StandardAddressIndex;
import com.dorrolia.rni.index.TermStat;
import com.dorrolia.rni.index.internal.IndexFields;
import com.dorrolia.rni.match.address.AddressSpec;
import com.dorrolia.rni.match.internal.AddressMatchResult;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.List;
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
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.common.lucene.search.function.LeafScoreFunction;
import org.elasticsearch.common.lucene.search.function.ScoreFunction;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.query.SearchExecutionContext;

public class AddressScoreFunction extends MatchableScoreFunction<AddressSpec> {
    private static final Logger LOGGER = LogManager.getLogger(AddressScoreFunction.class);

    private final double minScoreToCheck;
    private final double windowSizeAllowance;
    private final double scoreToRescoreRestriction;
    private final List<TermStat> termStats;
    /**
     * Query scores keyed by absolute document id; when empty, no gating happens in getResult and
     * every document is fully matched.
     */
    private final Int2DoubleOpenHashMap queryScores = new Int2DoubleOpenHashMap();
    /**
     * Set once the min-score fallback has filled queryScores; nothing resets it, so it stays true
     * for later segments scored by the same instance.
     */
    private boolean usingMinScoreToCheck;

    AddressScoreFunction(AddressSpec queryAddress, IndexFieldData<?> addressFieldData,
                         ParameterUniverse universe, SearchExecutionContext searchExecutionContext,
                         double minScoreToCheck, double windowSizeAllowance,
                         double scoreToRescoreRestriction) {
        super(queryAddress, addressFieldData, universe, searchExecutionContext);
        this.minScoreToCheck = minScoreToCheck;
        this.windowSizeAllowance = windowSizeAllowance;
        this.scoreToRescoreRestriction = scoreToRescoreRestriction;
        // With a security manager installed, a caller lacking SpecialPermission gets a
        // SecurityException here and construction fails before any privileged work.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        // Term statistics are computed once per function and shared by all segments; the index
        // query spec is supplied lazily through the lambda.
        termStats = calculateTermStats(windowSizeAllowance, addressFieldData,
            () -> StandardAddressIndex.buildQuerySpec(new AddressIndexQuery()));
    }

    /**
     * Reads the document's stored binary values under addressField plus "." plus the ADDR_STORE
     * field name and returns the best score among them; an IOException from the reader is logged
     * and rethrown as ElasticsearchException.
     */
    public static double scoreAddress(IndexReader reader, AddressSpec queryAddress, String addressField, int docId) {
        Document doc;
        try {
            doc = reader.document(docId);
        } catch (IOException e) {
            String error = String.format("Failed to get document with ID %d: ", docId);
            LOGGER.error(error, e);
            throw new ElasticsearchException(error, e);
        }
        String fullFieldName = addressField + "." + IndexFields.ADDR_STORE.fieldName();
        BytesRef[] bytesRefs = doc.getBinaryValues(fullFieldName);
        return scoreAddress(ParameterUniverse.STANDARD, queryAddress, bytesRefs).getScore();
    }

    /**
     * Deserializes each stored address and keeps the strictly highest result, so ties keep the
     * earlier one: scores 0.4, 0.9, 0.9 return the first 0.9. An empty array returns a
     * default-constructed result.
     */
    private static AddressMatchResult scoreAddress(ParameterUniverse universe, AddressSpec queryAddress,
                                                   BytesRef[] indexAddressBytes) {
        AddressMatchResult maxScore = new AddressMatchResult();
        for (BytesRef bytesRef : indexAddressBytes) {
            AddressSpec indexAddress = AddressSpec.deserialize(bytesRef.bytes, bytesRef.offset);
            AddressMatchResult result;
            try {
                // Checked exceptions thrown by the action arrive wrapped in
                // PrivilegedActionException and leave as ElasticsearchException.
                result = AccessController.doPrivileged((PrivilegedExceptionAction<AddressMatchResult>) () ->
                        MatchScorerService.findMatchScorer(universe).getResult(queryAddress, indexAddress));
            } catch (PrivilegedActionException e) {
                LOGGER.error("Failed to match addresses: ", e);
                throw new ElasticsearchException("Failed to match addresses: ", e);
            }
            if (result.getScore() > maxScore.getScore()) {
                maxScore = result;
            }
        }
        return maxScore;
    }

    private final class AddressLeafScoreFunction extends MatchableLeafScoreFunction {

        private AddressLeafScoreFunction(LeafReaderContext context, IndexFieldData indexFieldData, TopDocs topDocs,
                                         int topN) {
            super(context, indexFieldData, topDocs, topN, searchExecutionContext);
            if (byteData == null) {
                LOGGER.error("Failed to get Address data");
                throw new NullPointerException("Failed to get Address data");
            }
            // Term-stat based query scores are only prepared when rescoring a non-nested field and
            // usingQueryScores accepts the two parameters.
            if (usingQueryScores(windowSizeAllowance, scoreToRescoreRestriction)
                    && rescoring() && !isNested) {
                processQueryScores(windowSizeAllowance, termStats, scoreToRescoreRestriction, queryScores);
            }
            // Fallback when no query scores were produced: each top document's first-pass score is
            // recorded so that getResult can skip those under minScoreToCheck; a minScoreToCheck
            // of 0 leaves it off.
            if (queryScores.isEmpty() && minScoreToCheck > 0 && rescoring()) {
                for (ScoreDoc doc : this.topDocs.scoreDocs) {
                    queryScores.put(doc.doc, doc.score);
                }
                usingMinScoreToCheck = true;
            }
        }

        @Override
        public double score(int docId, float subQueryScore) throws IOException {
            return getResult(docId).getScore();
        }

        private AddressMatchResult getResult(int docId) throws IOException {
            // A document missing from the map reads as the map's default value, 0.0. Since &&
            // binds tighter than ||, with threshold 0.2, fallback on and minScoreToCheck 5, a
            // query score of 3 returns an empty result without matching.
            if (!queryScores.isEmpty()) {
                int absDocId = absDocId(docId);
                double queryScore = queryScores.get(absDocId);
                if (queryScore < overallQueryScoreThreshold || usingMinScoreToCheck && queryScore < minScoreToCheck) {
                    return new AddressMatchResult();
                }
            }
            // Documents without a value in this segment get an empty result.
            if (byteData.advanceExact(docId)) {
                BytesRef[] bytesRefs = new BytesRef[byteData.docValueCount()];
                for (int i = 0; i < byteData.docValueCount(); i += 1) {
                    // Each value is cloned because the iterator may reuse the BytesRef it returns,
                    // and deserialization happens only after all values are read.
                    bytesRefs[i] = byteData.nextValue().clone();
                }
                return scoreAddress(parameterUniverse, queryMatchable, bytesRefs);
            }
            return new AddressMatchResult();
        }

        @Override
        public Explanation explainScore(int docId, Explanation subQueryScore) throws IOException {
            AddressMatchResult result = getResult(docId);
            String serialized;
            try {
                serialized = AccessController.doPrivileged((PrivilegedExceptionAction<String>) () ->
                        mapper.writeValueAsString(result));
            } catch (PrivilegedActionException e) {
                LOGGER.error("Failed to serialize AddressMatchResult", e);
                throw new ElasticsearchException("Failed to serialize AddressMatchResult", e);
            }
            return Explanation.match((float) result.getScore(), serialized);
        }
    }

    @Override
    public LeafScoreFunction getLeafScoreFunction(LeafReaderContext ctx) {
        // Passes no top documents and a topN of -1.
        return new AddressLeafScoreFunction(ctx, indexFieldData, null, -1);
    }

    @Override
    MatchableLeafScoreFunction getLeafScoreFunction(LeafReaderContext context, TopDocs topDocs, int topN) {
        return new AddressLeafScoreFunction(context, indexFieldData, topDocs, topN);
    }

    @Override
    protected boolean doEquals(ScoreFunction o) {
        AddressScoreFunction that = (AddressScoreFunction) o;
        return super.doEquals(o) &&
            Double.compare(that.minScoreToCheck, minScoreToCheck) == 0 &&
            Double.compare(that.windowSizeAllowance, windowSizeAllowance) == 0 &&
            Double.compare(that.scoreToRescoreRestriction, scoreToRescoreRestriction) == 0 &&
            Objects.equals(that.termStats, termStats) &&
            Objects.equals(that.queryScores, queryScores);
    }

    @Override
    protected int doHashCode() {
        return Objects.hash(super.doHashCode(), minScoreToCheck, windowSizeAllowance, scoreToRescoreRestriction,
                termStats, queryScores);
    }
}
