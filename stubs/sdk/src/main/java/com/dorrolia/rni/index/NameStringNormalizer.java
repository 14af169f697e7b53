/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

/** Normalization and tokenization of name text. */
public final class NameStringNormalizer {
    private NameStringNormalizer() {
    }

    public static String normalize(String text, LanguageCode language, ISO15924 script, int entityType) {
        throw new UnsupportedOperationException("Name normalization is not in this SDK stand-in yet");
    }

    public static String[] tokenizeNoEmpties(String normalized) {
        throw new UnsupportedOperationException("Name normalization is not in this SDK stand-in yet");
    }
}
