/*
 * Rescores search hits by matching a query Name against the serialized names stored in each
 * document's binary doc values. The constructor computes term statistics from the query's
 * QuerySpec and builds one cached scorer for the query name. Each per-segment
 * NameLeafScoreFunction reads a document's values, deserializes each name and keeps the highest
 * match score. When query-score filtering applies, the leaf function first fills the shared
 * queryScores map and returns zero, without matching, for documents below the threshold. The
 * static scoreName overloads do the same matching for a single document read from stored fields,
 * and Params supplies the bad-data and null-value switches that NameMapper also reads.
 */
package com.dorrolia.rni.es;

import com.dorrolia.it.unimi.dsi.fastutil.ints.Int2DoubleOpenHashMap;
import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rni.es.plugin.MatchScorerService;
import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.TermStat;
import com.dorrolia.rni.index.internal.IndexFields;
import com.dorrolia.rni.index.internal.LuceneNameIndexStoreSessionHelper;
import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.UnsupportedDomainPairException;
import com.dorrolia.rni.match.internal.MatchResultAdapter;
import com.dorrolia.rni.match.internal.SimpleMatchResult;
import com.dorrolia.rosette.RosetteUnsupportedLanguageException;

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
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.common.lucene.search.function.LeafScoreFunction;
import org.elasticsearch.common.lucene.search.function.ScoreFunction;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.query.SearchExecutionContext;

/**
 * Name score function class.
 */
public class NameScoreFunction extends MatchableScoreFunction<Name> {

  private static final Logger LOGGER = LogManager.getLogger(NameScoreFunction.class.getName());

  /**
   * Only ignoreBadData is read in this class, inside the private scoreName.
   */
  private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

  /**
   * Created once in the constructor and shared by every leaf function of this instance.
   */
  private MatchScorer.CachedScorer cs;

  private final double windowSizeAllowance;
  private final double scoreToRescoreRestriction;
  /**
   * Computed once from the query's spec and passed to processQueryScores by each leaf function.
   */
  private final List<TermStat> termStats;

  /**
   * Static parameters controlling handling of bad data and null values.
   */
  public static class Params extends StaticParameterSet {
    /**
     * When true, names whose language is unsupported are skipped during scoring and indexed
     * without derived fields instead of raising an error.
     */
    boolean ignoreBadData;
    /**
     * When true, a name whose data is the literal "NULL" is indexed without derived fields.
     */
    boolean allowNullValue;

    @Override
    protected void setUp() {
      ignoreBadData = getBoolean("ignoreBadData");
      allowNullValue = getBoolean("allowNullValue");
    }
  }

  /**
   * Filled by processQueryScores in the leaf functions and keyed by absDocId(docId), so a single
   * map serves every segment; it stays empty when filtering is not in use.
   */
  private final Int2DoubleOpenHashMap queryScores = new Int2DoubleOpenHashMap();

  NameScoreFunction(Name queryName,
                    IndexFieldData<?> nameFieldData,
                    ParameterUniverse universe,
                    SearchExecutionContext searchExecutionContext,
                    double windowSizeAllowance,
                    double scoreToRescoreRestriction) {
    super(queryName, nameFieldData, universe, searchExecutionContext);
    this.windowSizeAllowance = windowSizeAllowance;
    this.scoreToRescoreRestriction = scoreToRescoreRestriction;

    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      sm.checkPermission(new SpecialPermission());
    }

    // The QuerySpec is not built here; a lambda is handed to calculateTermStats, which builds it
    // when it needs the spec.
    LuceneNameIndexStoreSessionHelper helper = new LuceneNameIndexStoreSessionHelper(new IndexStoreDataModelFlags());
    NameIndexQuery query = new NameIndexQuery(queryName);
    query.setTestEntityType(false);

    termStats = calculateTermStats(windowSizeAllowance, nameFieldData, () -> helper.buildQuerySpec(query));

    try {
      try {
        cs = AccessController.doPrivileged((PrivilegedExceptionAction<MatchScorer.CachedScorer>) () ->
            MatchScorerService.findMatchScorer(universe).createCachedScorer(queryName, false, false));
      } catch (PrivilegedActionException e) {
        // Unwrap the exception thrown by the privileged action.
        throw (NameMatchingException) e.getException();
      }
    } catch (NameMatchingException e) {
      LOGGER.error("Failed to initialize NameScoreFunction: ", e);
      throw new ElasticsearchException("Failed to initialize NameScoreFunction: ", e);
    }
  }

  /**
   * Scores a document with a serialized name entry against a name.
   *
   * @param reader for index containing document.
   * @param queryName to query.
   * @param nameField that contains the name.
   * @param docId of document to score.
   * @return score for name
   */
  public static double scoreName(IndexReader reader, String queryName, String nameField, int docId) {
    // Treats the whole string as the name's data text.
    Name queryNameObj = NameBuilder.data(queryName).build();
    return scoreName(reader, queryNameObj, nameField, docId);
  }


  /**
   * Scores a document with a serialized name entry against a name.
   *
   * @param reader for index containing document.
   * @param queryName to query.
   * @param nameField that contains the name.
   * @param docId of document to score.
   * @return score for name
   */
  public static double scoreName(IndexReader reader, Name queryName, String nameField, int docId) {

    MatchScorer.CachedScorer cachedScorer;
    try {
      // A new cached scorer is built on every call, so this overload repeats the query-side setup
      // for each document.
      cachedScorer = MatchScorerService.findMatchScorer().createCachedScorer(queryName, false, false);
    } catch (NameMatchingException e) {
      String s = String.format("Failed to build scorer for name %s: ", queryName);
      LOGGER.error(s, e);
      throw new ElasticsearchException(s, e);
    }

    return scoreName(reader, cachedScorer, nameField, docId);
  }

  /**
   * Scores a document with a serialized name entry against a name.
   *
   * @param reader for index containing document.
   * @param cachedScorer to score with.
   * @param nameField that contains the name.
   * @param docId of document to score.
   * @return score for name
   */
  public static double scoreName(IndexReader reader, MatchScorer.CachedScorer cachedScorer, String nameField,
                                 int docId) {

    Document doc;
    try {
      // Reads stored fields; an I/O failure or an out-of-range id becomes an
      // ElasticsearchException.
      doc = reader.document(docId);
    } catch (IOException | IllegalArgumentException e) {
      String s = String.format("Failed to get document with ID %d: ", docId);
      LOGGER.error(s, e);
      throw new ElasticsearchException(s, e);
    }

    // For nameField "person" this reads the binary stored values of "person." plus the NAME_STORE
    // field name.
    String fullFieldName = nameField + "." + IndexFields.NAME_STORE.fieldName();
    BytesRef[] bytesRefs = doc.getBinaryValues(fullFieldName);

    return scoreName(cachedScorer, bytesRefs).getScore();
  }

  /**
   * Starts from 0.0 and replaces the best only on a strictly higher score. Scores 0.4, 0.9, 0.9
   * keep the first 0.9 result, and an empty array yields 0.0.
   */
  private static MatchResult scoreName(MatchScorer.CachedScorer cachedScorer, BytesRef[] indexNameBytes) {
    MatchResult maxScore = new SimpleMatchResult(0.0);
    for (BytesRef bytesRef : indexNameBytes) {
      MatchResult result;
      try {
        Name indexName = AccessController.doPrivileged(
            (PrivilegedExceptionAction<Name>) () -> Name.deserialize(bytesRef.bytes, bytesRef.offset));
        // "NULL" placeholders written under allowNullValue contribute nothing.
        if (indexName.getData().equals("NULL")) {
          continue;
        }
        result = AccessController.doPrivileged((PrivilegedExceptionAction<MatchResult>)
            () -> cachedScorer.getResult(indexName));

      } catch (PrivilegedActionException e) {
        // A name whose domain pair cannot be matched is skipped rather than failing the whole
        // document.
        if (e.getCause() instanceof UnsupportedDomainPairException) {
          continue;
        }
        LOGGER.error("Failed to match names: ", e);
        throw new ElasticsearchException("Failed to match names: ", e);
      } catch (RosetteUnsupportedLanguageException e) {
        if (PARAM.ignoreBadData) {
          continue;
        }
        LOGGER.error("Failed to match names: ", e);
        throw new ElasticsearchException("Failed to match names: ", e);
      }
      if (result.getScore() > maxScore.getScore()) {
        maxScore = result;
      }
    }

    return maxScore;
  }

  private final class NameLeafScoreFunction extends MatchableLeafScoreFunction {

    private NameLeafScoreFunction(LeafReaderContext context, IndexFieldData indexFieldData,
                                  TopDocs topDocs, int topN) {
      super(context, indexFieldData, topDocs, topN, searchExecutionContext);

      if (byteData == null) {
        LOGGER.error("Failed to get Name data");
        throw new NullPointerException("Failed to get Name data");
      }
      // Query-score filtering is set up only when the base class allows it for this window and
      // restriction, the function is rescoring, and the field is not nested.
      if (usingQueryScores(windowSizeAllowance, scoreToRescoreRestriction)
          && rescoring() && !isNested) {
        processQueryScores(windowSizeAllowance, termStats, scoreToRescoreRestriction, queryScores);
      }
    }

    @Override
    public double score(int docId, float subQueryScore) throws IOException {
      return getResult(docId).getScore();
    }

    private MatchResult getResult(int docId) throws IOException {
      // With an empty map every document is matched in full; otherwise documents scoring below
      // overallQueryScoreThreshold get 0.0 without their names being deserialized.
      if (!queryScores.isEmpty()) {
        int absDocId = absDocId(docId);
        double queryScore = queryScores.get(absDocId);
        if (queryScore < overallQueryScoreThreshold) {
          return new SimpleMatchResult(0.0);
        }
      }

      // A document with no values for the field scores 0.0.
      if (byteData.advanceExact(docId)) {

        // Every value the document holds is collected, since a document can carry several names.
        BytesRef[] bytesRefs = new BytesRef[byteData.docValueCount()];

        for (int i = 0; i < byteData.docValueCount(); i++) {
          bytesRefs[i] = byteData.nextValue().clone();
        }

        return scoreName(cs, bytesRefs);
      } else {
        return new SimpleMatchResult(0.0);
      }
    }

    @Override
    public Explanation explainScore(int docId, Explanation subQueryScore) throws IOException {
      // Recomputes the result, then embeds it as JSON, produced by the inherited mapper, in the
      // explanation description.
      MatchResult result = getResult(docId);

      String serialized;
      try {
        serialized = AccessController.doPrivileged((PrivilegedExceptionAction<String>)
            () -> mapper.writeValueAsString(MatchResultAdapter.marshal(result)));
      } catch (PrivilegedActionException e) {
        LOGGER.error("Failed to serialize MatchResult", e);
        throw new ElasticsearchException("Failed to serialize MatchResult", e);
      }

      return Explanation.match((float) result.getScore(), serialized);
    }

  }

  @Override
  public LeafScoreFunction getLeafScoreFunction(LeafReaderContext ctx) {
    // Plain per-segment scoring: no top docs, and topN of -1.
    return new NameLeafScoreFunction(ctx, indexFieldData, null, -1);
  }

  @Override
  MatchableLeafScoreFunction getLeafScoreFunction(LeafReaderContext context, TopDocs topDocs, int topN) {
    // Rescoring variant that passes the top docs and topN down to the base leaf function.
    return new NameLeafScoreFunction(context, indexFieldData, topDocs, topN);
  }

  @Override
  protected boolean doEquals(ScoreFunction o) {
    NameScoreFunction that = (NameScoreFunction) o;
    // queryScores is filled by the leaf functions, so the result can change after this instance
    // has scored documents.
    return super.doEquals(o) &&
        windowSizeAllowance == that.windowSizeAllowance &&
        scoreToRescoreRestriction == that.scoreToRescoreRestriction &&
        Objects.equals(termStats, that.termStats) &&
        Objects.equals(queryScores, that.queryScores);
  }

  @Override
  protected int doHashCode() {
    return Objects.hash(super.doHashCode(), windowSizeAllowance, scoreToRescoreRestriction, termStats, queryScores);
  }

}
