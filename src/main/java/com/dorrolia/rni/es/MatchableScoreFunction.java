package com.dorrolia.rni.es;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.rni.index.TermStat;
import com.dorrolia.rni.index.internal.ExtractTermsQueryVisitor;
import com.dorrolia.rni.index.internal.QuerySpec;
import com.dorrolia.rni.match.internal.Matchable;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TopDocs;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.lucene.search.function.CombineFunction;
import org.elasticsearch.common.lucene.search.function.ScoreFunction;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.query.SearchExecutionContext;

/**
 * Extension of {@link ScoreFunction} that performs matching and sets the score to the matching
 * score.
 */
public abstract class MatchableScoreFunction<T extends Matchable> extends ScoreFunction {

    final IndexFieldData<?> indexFieldData;
    final T queryMatchable;

    final ParameterUniverse parameterUniverse;
    final SearchExecutionContext searchExecutionContext;
    final ObjectMapper mapper = new ObjectMapper();

    MatchableScoreFunction(T queryMatchable,
                           IndexFieldData<?> indexFieldData,
                           ParameterUniverse parameterUniverse,
                           SearchExecutionContext searchExecutionContext) {
        // REPLACE makes this function's result become the document score instead of being combined
        // with the query score.
        super(CombineFunction.REPLACE);
        this.indexFieldData = indexFieldData;
        this.queryMatchable = queryMatchable;
        this.parameterUniverse = parameterUniverse;
        this.searchExecutionContext = searchExecutionContext;
    }

    @Override
    public boolean needsScores() {
        // The leaf functions read the query score, so scores must be computed for matched
        // documents.
        return true;
    }

    /**
     * searchExecutionContext is part of equality, and the runtime classes must match exactly, so
     * subclasses never compare equal to each other.
     */
    protected boolean doEquals(ScoreFunction o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MatchableScoreFunction<?> that = (MatchableScoreFunction<?>) o;
        return Objects.equals(indexFieldData, that.indexFieldData) &&
                Objects.equals(queryMatchable, that.queryMatchable) &&
                Objects.equals(parameterUniverse, that.parameterUniverse) &&
                Objects.equals(searchExecutionContext, that.searchExecutionContext);
    }

    protected int doHashCode() {
        return Objects.hash(indexFieldData, queryMatchable, parameterUniverse,
                searchExecutionContext);
    }

    /**
     * Calculates the stats for the given field data name.
     *
     * @param windowSizeAllowance The window size (0 to 1.0)
     * @param fieldData  field name to performed the stats for
     * @param buildSpec builds the query spec necessary to extract the terms needed.
     * @return a list of {@link TermStat} for each TermSpec
     */
    List<TermStat> calculateTermStats(double windowSizeAllowance, IndexFieldData fieldData,
                                      PrivilegedExceptionAction<QuerySpec> buildSpec) {
        if (windowSizeAllowance < 1.0) {
            try {
                // buildSpec runs with this code's own permissions. Any failure from it or from
                // reading term stats is wrapped in ElasticsearchException.
                QuerySpec spec = AccessController.doPrivileged(buildSpec);
                return collectTermStats(fieldData.getFieldName(), spec,
                        this.searchExecutionContext.getIndexReader());
            } catch (Exception e) {
                throw new ElasticsearchException("Failed to calculate term stats: ", e);
            }
        } else {
            // Null means no allowance is applied. Callers must only use the result when
            // windowSizeAllowance is below 1.0.
            return null;
        }
    }

    /**
     * Collects term statistices from the specified field and querySpec.
     * @param fieldName Field within the index to use.
     * @param querySpec Query to extract terms and fields from.
     * @param indexReader Reads the index for a given list of terms.
     * @return a list of {@link TermStat} for each TermSpec
     * @throws IOException exception raised while collecting term stats
     *
     */
    List<TermStat> collectTermStats(String fieldName, QuerySpec querySpec,
                                    IndexReader indexReader) throws IOException {
        List<TermStat> toReturn = new ArrayList<>();
        for (ExtractTermsQueryVisitor.TermSpec termSpec : ExtractTermsQueryVisitor.extractAllowanceTermSet(querySpec)) {
            // The index term lives in the subfield, for example "name" plus "tok" gives
            // "name.tok". The TermStat records only the subfield name.
            Term term = new Term(fieldName + "." + termSpec.getField().fieldName(), termSpec.getValue());
            // This is the term's total occurrence count across all documents of the reader,
            // narrowed from long to int.
            int termFreq = (int) indexReader.totalTermFreq(term);
            toReturn.add(new TermStat(termSpec.getField().fieldName(), termSpec.getValue().getBytes(),
                    termFreq));
        }
        return toReturn;
    }


    /**
     * Utility to validate rescoring and rescoreRestriction,
     * used to do query score inclusion or consider all scores instead.
     * @param windowSizeAllowance Allows for a certain number of records to be missed.(0 to 1.0)
     * @param scoreToRescoreRestriction Lowest parent document scores any result must have to be rescored
     * @return true if query scores should leveraged instead of considering every record.
     */
    boolean usingQueryScores(double windowSizeAllowance, double scoreToRescoreRestriction) {
        // For example, an allowance of 1.0 with a restriction of 0.0 gives false, so every record
        // is scored. Either a lower allowance or a positive restriction switches to query scores.
        return windowSizeAllowance < 1.0 || scoreToRescoreRestriction > 0.0;
    }

    /**
     * Creates the LeafFunction that does actual scoring of documents for the given shard.
     *
     * @param leafReaderContext reader context for a segment within a shard
     * @param topDocs  rescaled and score sorted query query, used for integration with rescoring
     * @param topN  number of results to include, NOTE: if not using rescoring the score
     *              should check that the count is below this.
     * @return leaf score function for each segment/leaf
     */
    abstract MatchableLeafScoreFunction getLeafScoreFunction(
            LeafReaderContext leafReaderContext, TopDocs topDocs, int topN);
}
