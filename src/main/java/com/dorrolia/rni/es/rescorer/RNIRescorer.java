/*
 * Rescores the first window of hits with Lucene's QueryRescorer. Each hit's first-pass score times
 * queryWeight is combined with its rescore score times rescoreQueryWeight through the
 * QueryRescoreMode, and the hits beyond the window are kept below it. When the rescore query is an
 * RNIFunctionScoreQuery, it first receives the window's hits, rescaled against the best score.
 * RNIRescoreContext carries the query, weights and mode. rescore stores in it the set of rescored
 * documents, which explain then checks before adding the secondary part.
 */
package com.dorrolia.rni.es.rescorer;

import com.dorrolia.rni.es.RNIFunctionScoreQueryBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryRescorer;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.elasticsearch.search.rescore.QueryRescoreMode;
import org.elasticsearch.search.rescore.RescoreContext;
import org.elasticsearch.search.rescore.Rescorer;

/**
 * The <code>rni_query</code> rescorer: rescores the top hits of the window with the rescore query and combines
 * the two scores by the weights and the score mode.
 */
public final class RNIRescorer implements Rescorer {
    public static final Rescorer INSTANCE = new RNIRescorer();

    private RNIRescorer() {
    }

    @Override
    public TopDocs rescore(TopDocs topDocs, IndexSearcher searcher, RescoreContext rescoreContext) throws IOException {
        // Null or empty input is returned as it came.
        if (topDocs == null || topDocs.scoreDocs.length == 0) {
            return topDocs;
        }
        final RNIRescoreContext rescore = (RNIRescoreContext) rescoreContext;
        // The window is the first min(windowSize, hits) hits; for example, a window size of 10
        // with 4 hits gives 4.
        ScoreDoc[] window = Arrays.copyOf(topDocs.scoreDocs, Math.min(rescore.getWindowSize(), topDocs.scoreDocs.length));
        TopDocs firstPass = new TopDocs(topDocs.totalHits, window);
        if (rescore.query() instanceof RNIFunctionScoreQueryBuilder.RNIFunctionScoreQuery) {
            // the RNI score functions choose the hits to rescore from the first-pass scores, the best rescaled to 1
            float best = window[0].score;
            ScoreDoc[] rescaled = new ScoreDoc[window.length];
            for (int i = 0; i < window.length; i++) {
                rescaled[i] = new ScoreDoc(window[i].doc, best > 0 ? window[i].score / best : 0, window[i].shardIndex);
            }
            ((RNIFunctionScoreQueryBuilder.RNIFunctionScoreQuery) rescore.query())
                    .setFirstPass(new TopDocs(topDocs.totalHits, rescaled), window.length);
        }
        // A hit the rescore query matches gets scoreMode.combine(first × queryWeight, second ×
        // rescoreQueryWeight); any other keeps first × queryWeight. For example, first 2,
        // queryWeight 1, second 3, rescoreQueryWeight 2 with the total mode give 2 + 6 = 8.
        QueryRescorer rescorer = new QueryRescorer(rescore.query()) {
            @Override
            protected float combine(float firstPassScore, boolean secondPassMatches, float secondPassScore) {
                float primary = firstPassScore * rescore.queryWeight();
                if (secondPassMatches) {
                    return rescore.scoreMode().combine(primary, secondPassScore * rescore.rescoreQueryWeight());
                }
                return primary;
            }
        };
        // QueryRescorer sorts the window by the combined score and returns all window.length of
        // its hits.
        TopDocs rescored = rescorer.rescore(searcher, firstPass, window.length);
        Set<Integer> rescoredDocs = Arrays.stream(rescored.scoreDocs).map(d -> d.doc).collect(Collectors.toSet());
        rescore.setRescoredDocs(rescoredDocs);

        // The hits beyond the window keep their order after the rescored ones, their scores weighed as a hit the
        // rescore query does not match, and no higher than the lowest rescored one.
        ScoreDoc[] all = topDocs.scoreDocs.clone();
        System.arraycopy(rescored.scoreDocs, 0, all, 0, rescored.scoreDocs.length);
        // The window is not empty here, so the rescored array has a last hit, the lowest combined
        // score.
        float lowest = rescored.scoreDocs[rescored.scoreDocs.length - 1].score;
        for (int i = window.length; i < all.length; i++) {
            ScoreDoc d = all[i];
            // For example, with a lowest rescored score of 1.5, queryWeight 0.7 and score 3, the
            // hit gets min(1.5, 2.1) = 1.5, so it never ranks above the window.
            all[i] = new ScoreDoc(d.doc, Math.min(lowest, d.score * rescore.queryWeight()), d.shardIndex);
        }
        return new TopDocs(topDocs.totalHits, all);
    }

    @Override
    public Explanation explain(int topLevelDocId, IndexSearcher searcher, RescoreContext rescoreContext,
                               Explanation sourceExplanation) throws IOException {
        RNIRescoreContext rescore = (RNIRescoreContext) rescoreContext;
        if (sourceExplanation == null) {
            return Explanation.noMatch("nothing matched");
        }
        // The primary part is the first-pass value times queryWeight, the same as in combine.
        Explanation prim = Explanation.match(sourceExplanation.getValue().floatValue() * rescore.queryWeight(),
                "product of:", sourceExplanation, Explanation.match(rescore.queryWeight(), "primaryWeight"));
        // A hit that was not rescored, or that the rescore query does not match, is explained by
        // the primary part alone, as combine scored it.
        if (!rescoreContext.isRescored(topLevelDocId)) {
            return prim;
        }
        Explanation rescoreExplain = searcher.explain(rescore.query(), topLevelDocId);
        if (!rescoreExplain.isMatch()) {
            return prim;
        }
        Explanation sec = Explanation.match(rescoreExplain.getValue().floatValue() * rescore.rescoreQueryWeight(),
                "product of:", rescoreExplain, Explanation.match(rescore.rescoreQueryWeight(), "secondaryWeight"));
        QueryRescoreMode scoreMode = rescore.scoreMode();
        // Combines the two parts with the same mode as rescore, so the explained value matches the
        // score.
        return Explanation.match(scoreMode.combine(prim.getValue().floatValue(), sec.getValue().floatValue()),
                scoreMode + " of:", prim, sec);
    }

    /**
     * What the <code>rni_query</code> rescorer needs for one search.
     */
    public static class RNIRescoreContext extends RescoreContext {
        private Query query;
        /**
         * Defaults come from the builder's constants until the setters are called.
         */
        private float queryWeight = RNIRescorerBuilder.DEFAULT_QUERYWEIGHT;
        private float rescoreQueryWeight = RNIRescorerBuilder.DEFAULT_RESCORE_QUERYWEIGHT;
        private QueryRescoreMode scoreMode = RNIRescorerBuilder.DEFAULT_SCORE_MODE;

        public RNIRescoreContext(int windowSize) {
            super(windowSize, RNIRescorer.INSTANCE);
        }

        public void setQuery(Query query) {
            this.query = query;
        }

        public Query query() {
            return query;
        }

        @Override
        public List<Query> getQueries() {
            return Collections.singletonList(query);
        }

        public float queryWeight() {
            return queryWeight;
        }

        public void setQueryWeight(float queryWeight) {
            this.queryWeight = queryWeight;
        }

        public float rescoreQueryWeight() {
            return rescoreQueryWeight;
        }

        public void setRescoreQueryWeight(float rescoreQueryWeight) {
            this.rescoreQueryWeight = rescoreQueryWeight;
        }

        public QueryRescoreMode scoreMode() {
            return scoreMode;
        }

        public void setScoreMode(QueryRescoreMode scoreMode) {
            this.scoreMode = scoreMode;
        }
    }
}
