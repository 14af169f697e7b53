/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Languages, by ISO 639-3 and ISO 639-1 code. The order of the constants is a wire format: only append. */
public enum LanguageCode {
    UNKNOWN("xxx", null),
    ENGLISH("eng", "en"),
    SPANISH("spa", "es"),
    FRENCH("fra", "fr"),
    GERMAN("deu", "de"),
    ITALIAN("ita", "it"),
    PORTUGUESE("por", "pt"),
    DUTCH("nld", "nl"),
    RUSSIAN("rus", "ru"),
    UKRAINIAN("ukr", "uk"),
    POLISH("pol", "pl"),
    CZECH("ces", "cs"),
    GREEK("ell", "el"),
    TURKISH("tur", "tr"),
    ARABIC("ara", "ar"),
    PERSIAN("fas", "fa"),
    PASHTO("pus", "ps"),
    URDU("urd", "ur"),
    HEBREW("heb", "he"),
    HINDI("hin", "hi"),
    BENGALI("ben", "bn"),
    CHINESE("zho", "zh"),
    JAPANESE("jpn", "ja"),
    KOREAN("kor", "ko"),
    VIETNAMESE("vie", "vi"),
    THAI("tha", "th"),
    INDONESIAN("ind", "id"),
    MALAY("msa", "ms"),
    TAGALOG("tgl", "tl"),
    SWEDISH("swe", "sv"),
    NORWEGIAN("nor", "no"),
    DANISH("dan", "da"),
    FINNISH("fin", "fi"),
    HUNGARIAN("hun", "hu"),
    ROMANIAN("ron", "ro");

    private static final Map<String, LanguageCode> BY_CODE = new HashMap<>();

    static {
        for (LanguageCode l : values()) {
            BY_CODE.put(l.iso3, l);
            if (l.iso1 != null) {
                BY_CODE.put(l.iso1, l);
            }
        }
    }

    private final String iso3;
    private final String iso1;

    LanguageCode(String iso3, String iso1) {
        this.iso3 = iso3;
        this.iso1 = iso1;
    }

    public String ISO639_3() {
        return iso3;
    }

    public static boolean ISO639IsValid(String code) {
        return code != null && BY_CODE.containsKey(code.trim().toLowerCase(Locale.ROOT));
    }

    /** @return the language of a 2- or 3-letter code, or null for an unknown code */
    public static LanguageCode lookupByISO639(String code) {
        return code == null ? null : BY_CODE.get(code.trim().toLowerCase(Locale.ROOT));
    }
}
