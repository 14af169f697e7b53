package com.dorrolia.rni.es;

import com.dorrolia.it.unimi.dsi.fastutil.ints.Int2DoubleOpenHashMap;
import com.dorrolia.rni.index.StandardNameIndexFilter;
import com.dorrolia.rni.index.TermStat;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.elasticsearch.common.lucene.search.function.LeafScoreFunction;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.fielddata.SortedBinaryDocValues;
import org.elasticsearch.index.mapper.ObjectMapper;
import org.elasticsearch.index.query.SearchExecutionContext;

/**
 * Per-segment scorer. When rescoring, it keeps only the query hits scoring at or above a threshold
 * derived from topN, the window allowance and a score restriction.
 */
abstract class MatchableLeafScoreFunction extends LeafScoreFunction {

    final SortedBinaryDocValues byteData;  //Docvalues for a given field
    final int topN;
    //absolute document ID to relative document ID (in segment)
    final int docBase;
    TopDocs topDocs;
    double overallQueryScoreThreshold;
    boolean isNested;

    MatchableLeafScoreFunction(LeafReaderContext leafReaderContext, IndexFieldData indexFieldData,
                               TopDocs topDocs, int topN, SearchExecutionContext searchExecutionContext) {
        byteData = indexFieldData.load(leafReaderContext).getBytesValues();
        this.topDocs = topDocs;
        this.topN = topN;
        this.docBase = leafReaderContext.docBase;
        // Only proper prefixes are checked. For "a.b.c" that means "a" and "a.b", and the loop
        // stops at the first one mapped as nested.
        String[] fields = indexFieldData.getFieldName().split("\\.");
        String field = "";

        //Tests to see if given field is nested by a parent document
        for (int i = 0; i < fields.length - 1; i++) {
            field += fields[i];
            ObjectMapper objectMapper = searchExecutionContext.getObjectMapper(field);
            if (objectMapper != null && objectMapper.nested().isNested()) {
                isNested = true;
                break;
            }
            field += ".";
        }
    }

    boolean rescoring() {
        return topDocs != null;
    }

    /**
     * Calculate all needed values for rescoring.
     * @param windowSizeAllowance The percentage of top results it is acceptable to miss.
     * @param termStats Stats about particular terms in the index.
     * @param scoreToRescoreRestriction minimum score any parent doc must have to be rescored
     * @param queryScores map of lucene document id to query score for matched docs in this segment
     */
    void processQueryScores(double windowSizeAllowance, List<TermStat> termStats,
                            double scoreToRescoreRestriction, Int2DoubleOpenHashMap queryScores) {
        //Work on a copy of the query score ordering list so that we don't mangle the original.
        ScoreDoc[] scoreDocs = topDocs.scoreDocs.clone();
        // A result of 0 means the allowance adds no cutoff. topDocs must be non-null here, which
        // is what rescoring() reports.
        int itemsToRescore = calcItemsToRescore(topN, windowSizeAllowance, termStats);

        double itemsToRescoreScore = 0;
        // The hits are taken in score order, so the cutoff is the score of the Nth hit. For
        // example, with itemsToRescore 10 and 25 hits, the threshold is the score at index 9. If N
        // is not below the hit count, the cutoff stays 0.
        if (itemsToRescore > 0 && itemsToRescore < scoreDocs.length) {
            itemsToRescoreScore = scoreDocs[itemsToRescore - 1].score;
        }

        double scoreToRescore = 0.0;
        if (scoreToRescoreRestriction > 0.0) {
            scoreToRescore = StandardNameIndexFilter.calcScoreToCheck(Arrays.stream(scoreDocs)
                    .filter(scoreDoc -> scoreDoc.score > 0.0)
                    .map(doc -> (double) doc.score).collect(Collectors.toList()),
                    scoreToRescoreRestriction);
        }

        // The stricter of the two cutoffs wins. The >= test below keeps every hit tied with the
        // threshold.
        overallQueryScoreThreshold = Math.max(itemsToRescoreScore, scoreToRescore);
        for (ScoreDoc scoreDoc : scoreDocs) {
            float score = scoreDoc.score;
            if (score >= overallQueryScoreThreshold) {
                queryScores.put(scoreDoc.doc, score);
            }
        }
    }


    /**
     * Calculates the number of items to rescore given matched records, allowance, and term stats.
     * @param topN The number of items requested by the user.
     * @param windowSizeAllowance Percent allowance, good range is 0.0 to 1.0 but you can go greater.
     * @param termStats Stats used to calc recall allowance.
     * @return number representing the number of items from query ranking to rescore.
     */
    private int calcItemsToRescore(int topN, double windowSizeAllowance, List<TermStat> termStats) {
        // termStats is only consulted below 1.0, which matches calculateTermStats returning null
        // otherwise.
        if (windowSizeAllowance < 1.0) {
            int itemsToRescore = StandardNameIndexFilter.getNumToCheck(topN,
                    windowSizeAllowance, termStats);
            // This assert only runs with assertions enabled.
            assert itemsToRescore > 0;
            return itemsToRescore;
        } else {
            //Don't descriminate with query scores
            return 0;
        }
    }

    /**
     * Converts a lucene segment localized doc ID to
     * the absolute document ID of the entire index
     * @param docId The segment-level doc ID
     * @return absolute doc ID
     */
    int absDocId(int docId) {
        // For example, docBase 1000 and docId 5 give 1005.
        return this.docBase + docId;
    }
}
