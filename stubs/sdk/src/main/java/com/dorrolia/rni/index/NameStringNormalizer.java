/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Locale;

/** Normalization and tokenization of name text: no accents, lower case, letters and digits only. */
public final class NameStringNormalizer {
    private NameStringNormalizer() {
    }

    public static String normalize(String text, LanguageCode language, ISO15924 script, int entityType) {
        String s = Normalizer.normalize(text, Normalizer.Form.NFKD).replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT).replace("'", "").replace("\u2019", "");
        return s.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    public static String[] tokenizeNoEmpties(String normalized) {
        return Arrays.stream(normalized.split("\\s+")).filter(t -> !t.isEmpty()).toArray(String[]::new);
    }
}
