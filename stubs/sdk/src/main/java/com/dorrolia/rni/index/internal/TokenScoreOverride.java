/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index.internal;

import com.dorrolia.names.util.DataFileHook;
import com.dorrolia.names.util.KeyedDataFiles;
import com.dorrolia.names.util.TSVFile;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

/**
 * Token pairs whose similarity is set by data, by key {@code <language 1>_<language 2>[_<ENTITY TYPE>]}, in lines
 * {@code token1 TAB token2 [TAB score[/force]]} (score 1 when absent). Data files are named by the key, under the
 * folder of {@code tokenOverridesPath}.
 */
public final class TokenScoreOverride {
    private static final KeyedDataFiles DATA = new KeyedDataFiles("tokenOverridesPath");

    private final double score;
    private final boolean force;

    private TokenScoreOverride(double score, boolean force) {
        this.score = score;
        this.force = force;
    }

    public static void setDataFileHook(String key, DataFileHook hook) {
        DATA.setHook(hook);
    }

    public double getScore() {
        return score;
    }

    /** @return whether the override applies even to equal tokens */
    public boolean isForced() {
        return force;
    }

    /** @return the override of two normalized tokens of names in these languages, or null when there is none */
    public static TokenScoreOverride find(String token1, LanguageCode language1, String token2, LanguageCode language2,
                                          int entityType) {
        if (language1 == null || language2 == null) {
            return null;
        }
        String[] keys = {language1.ISO639_3() + "_" + language2.ISO639_3(), language2.ISO639_3() + "_" + language1.ISO639_3()};
        for (String key : keys) {
            for (String k : new String[] {key + "_" + NEConstants.toString(entityType), key}) {
                for (TSVFile.Line line : DATA.lines(k)) {
                    String[] data = line.getData();
                    if (data.length >= 2 && ((data[0].equals(token1) && data[1].equals(token2))
                            || (data[0].equals(token2) && data[1].equals(token1)))) {
                        String score = data.length > 2 ? data[2] : "1.0";
                        boolean force = score.endsWith("/force");
                        return new TokenScoreOverride(Double.parseDouble(force ? score.substring(0, score.indexOf('/')) : score), force);
                    }
                }
            }
        }
        return null;
    }
}
