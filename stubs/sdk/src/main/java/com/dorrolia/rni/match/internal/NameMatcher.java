/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.index.internal.StopPatterns;
import com.dorrolia.rni.index.internal.TokenScoreOverride;
import com.dorrolia.rni.match.FieldType;
import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.Span;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.rni.match.UnsupportedDomainPairException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.codec.language.DoubleMetaphone;
import org.apache.commons.text.similarity.JaroWinklerSimilarity;

/**
 * Name matching: both names are tokenized and normalized and their stop patterns removed, every token pair gets a
 * similarity (a token override, equal, initial against a full token, same phonetic key, else Jaro-Winkler), the best pairs are aligned one to one, and the score
 * weighs the aligned similarities against the unaligned tokens.
 */
public final class NameMatcher {
    private static final JaroWinklerSimilarity JARO_WINKLER = new JaroWinklerSimilarity();

    private NameMatcher() {
    }

    /** @return the tokens of a name, with their spans in its data */
    public static List<NameToken> tokens(Name name) {
        List<NameToken> tokens = new ArrayList<>();
        String data = name.getData();
        if (data == null) {
            return tokens;
        }
        String[] fields = name.getFieldedData() != null ? name.getFieldedData() : new String[] {data};
        int offset = 0;
        for (int f = 0; f < fields.length; f++) {
            String fieldName = name.getFieldedData() == null ? null : fieldName(name, f);
            String field = fields[f];
            int i = 0;
            while (i < field.length()) {
                while (i < field.length() && !isTokenChar(field.charAt(i))) {
                    i++;
                }
                int start = i;
                while (i < field.length() && isTokenChar(field.charAt(i))) {
                    i++;
                }
                if (i > start) {
                    String original = field.substring(start, i);
                    String text = NameStringNormalizer.normalize(original, name.getLanguage(), name.getScript(),
                            name.getEntityType()).replace(" ", "");
                    if (!text.isEmpty()) {
                        tokens.add(new NameToken(text, original, offset + start, offset + i, fieldName));
                    }
                }
            }
            offset += field.length() + 1;
        }
        List<String> texts = new ArrayList<>();
        tokens.forEach(t -> texts.add(t.text));
        Set<Integer> stop = StopPatterns.stopTokens(texts, name.getLanguage(), name.getEntityType());
        List<NameToken> kept = new ArrayList<>();
        for (int i = 0; i < tokens.size(); i++) {
            if (!stop.contains(i)) {
                kept.add(tokens.get(i));
            }
        }
        return kept;
    }

    private static String fieldName(Name name, int field) {
        FieldType[] types = name.getFieldTypes();
        return types != null && field < types.length ? types[field].toString() : Integer.toString(field);
    }

    private static boolean isTokenChar(char c) {
        return Character.isLetterOrDigit(c) || c == '\'' || c == '\u2019' || Character.getType(c) == Character.NON_SPACING_MARK;
    }

    /** @return the phonetic key of a token, or "" when it has none */
    public static String phoneticKey(String token) {
        String key = new DoubleMetaphone().doubleMetaphone(token);
        return key == null ? "" : key;
    }

    /**
     * Matches two completed names.
     *
     * @throws UnsupportedDomainPairException when their entity types differ
     */
    public static MatchResult match(Name left, List<NameToken> leftTokens, Name right, ParameterUniverse universe)
            throws UnsupportedDomainPairException {
        if (left.getEntityType() != right.getEntityType()) {
            throw new UnsupportedDomainPairException("Names of different entity types are not compared: "
                    + left + ", " + right);
        }
        List<NameToken> rightTokens = tokens(right);
        double threshold = ParameterProfile.doubleValue(universe, "tokenSimilarityThreshold");
        double initialsScore = ParameterProfile.doubleValue(universe, "initialsScore");
        double phoneticScore = ParameterProfile.doubleValue(universe, "phoneticMatchScore");
        double unmatchedWeight = ParameterProfile.doubleValue(universe, "unmatchedTokenWeight");
        double finalBias = ParameterProfile.doubleValue(universe, "finalBias");

        List<MatchResultTuple> candidates = new ArrayList<>();
        for (int i = 0; i < leftTokens.size(); i++) {
            for (int j = 0; j < rightTokens.size(); j++) {
                String a = leftTokens.get(i).text;
                String b = rightTokens.get(j).text;
                double sim;
                String reason;
                TokenScoreOverride override = TokenScoreOverride.find(a, left.getLanguage(), b, right.getLanguage(),
                        left.getEntityType());
                if (override != null && (override.isForced() || !a.equals(b))) {
                    sim = override.getScore();
                    reason = "OVERRIDE";
                } else if (a.equals(b)) {
                    sim = 1.0;
                    reason = "EXACT";
                } else if ((a.length() == 1 || b.length() == 1) && (a.startsWith(b) || b.startsWith(a))) {
                    sim = initialsScore;
                    reason = "INITIAL";
                } else {
                    sim = JARO_WINKLER.apply(a, b);
                    reason = "FUZZY";
                    String key = phoneticKey(a);
                    if (!key.isEmpty() && key.equals(phoneticKey(b)) && phoneticScore > sim) {
                        sim = phoneticScore;
                        reason = "PHONETIC";
                    }
                }
                if (sim >= threshold) {
                    candidates.add(new MatchResultTuple(sim, sim, sim, reason, i, i + 1, j, j + 1));
                }
            }
        }
        candidates.sort(Comparator.comparingDouble(MatchResultTuple::getScore).reversed());

        boolean[] leftUsed = new boolean[leftTokens.size()];
        boolean[] rightUsed = new boolean[rightTokens.size()];
        List<MatchResultTuple> finalTuples = new ArrayList<>();
        List<MatchResultTuple> otherTuples = new ArrayList<>();
        List<SpanMatch> spanMatches = new ArrayList<>();
        double sum = 0;
        double leftLength = 0;
        double rightLength = 0;
        for (MatchResultTuple t : candidates) {
            if (leftUsed[t.getLeftIndex0()] || rightUsed[t.getRightIndex0()]) {
                otherTuples.add(t);
                continue;
            }
            leftUsed[t.getLeftIndex0()] = true;
            rightUsed[t.getRightIndex0()] = true;
            finalTuples.add(t);
            NameToken l = leftTokens.get(t.getLeftIndex0());
            NameToken r = rightTokens.get(t.getRightIndex0());
            spanMatches.add(new SpanMatch(new Span(l.start, l.end), new Span(r.start, r.end), t.getReason()));
            sum += t.getScore();
            leftLength += l.text.length();
            rightLength += r.text.length();
        }
        int matched = finalTuples.size();
        int unmatched = leftTokens.size() + rightTokens.size() - 2 * matched;
        double denominator = 2 * matched + unmatchedWeight * unmatched;
        double score = denominator > 0 ? 2 * sum / denominator : 0.0;

        List<MatchResultAnnotation> annotations = new ArrayList<>();
        if (finalBias != 0 && score > 0) {
            double biased = Math.max(0.0, Math.min(1.0, score + finalBias));
            annotations.add(new MatchResultAnnotation("FINAL_BIAS", "finalBias", score, biased));
            score = biased;
        }
        String debug = String.format(Locale.ROOT, "matched=%d unmatched=%d tokenSimilarityThreshold=%s", matched,
                unmatched, threshold);
        return new NameMatchResult(score, matched == 0 ? 0 : leftLength / matched,
                matched == 0 ? 0 : rightLength / matched, spanMatches, annotations, resultTokens(leftTokens),
                resultTokens(rightTokens), finalTuples, otherTuples, debug);
    }

    private static List<MatchResultToken> resultTokens(List<NameToken> tokens) {
        List<MatchResultToken> result = new ArrayList<>();
        for (NameToken t : tokens) {
            result.add(new MatchResultToken(t.text, t.field, t.original, t.start, t.end,
                    t.isInitial() ? "INITIAL" : "WORD", 1.0));
        }
        return result;
    }
}
