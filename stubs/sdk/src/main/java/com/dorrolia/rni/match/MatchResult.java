/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match;

import com.dorrolia.rni.match.internal.MatchResultAnnotation;
import com.dorrolia.rni.match.internal.MatchResultToken;
import com.dorrolia.rni.match.internal.MatchResultTuple;

import java.util.List;

/** The result of matching two names. */
public interface MatchResult {
    double getScore();

    String getType();

    double getAvgMatchedTokenLMBinLeft();

    double getAvgMatchedTokenLMBinRight();

    List<SpanMatch> getSpanMatches();

    List<MatchResultAnnotation> getAnnotations();

    List<MatchResultToken> getLeftTokens();

    List<MatchResultToken> getRightTokens();

    List<MatchResultTuple> getFinalTuples();

    List<MatchResultTuple> getOtherTuples();

    String getDebugInfo();
}
