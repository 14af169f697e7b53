/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index.internal;

import com.dorrolia.names.util.DataFileHook;
import com.dorrolia.names.util.KeyedDataFiles;
import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The stop patterns removed from names, by key {@code <type>_<language>[_<ENTITY TYPE>]}: type {@code stop} words
 * are removed wherever they stand, {@code prefixes} from the start of a name, and tokens matching a {@code regexes}
 * pattern wherever they stand. Data files are named by the key, under the folder of {@code stopPatternsPath}.
 */
public final class StopPatterns {
    private static final KeyedDataFiles DATA = new KeyedDataFiles("stopPatternsPath");

    private StopPatterns() {
    }

    public static void setDataFileHook(String key, DataFileHook hook) {
        DATA.setHook(hook);
    }

    /**
     * @param tokens the normalized tokens of a name
     * @return the indexes of the tokens that are stop patterns for the language and entity type; never all of them
     */
    public static Set<Integer> stopTokens(List<String> tokens, LanguageCode language, int entityType) {
        Set<Integer> stop = new HashSet<>();
        if (language == null || tokens.isEmpty()) {
            return stop;
        }
        Set<String> words = words("stop", language, entityType);
        Set<String> prefixes = words("prefixes", language, entityType);
        List<Pattern> regexes = new ArrayList<>();
        for (String regex : words("regexes", language, entityType)) {
            regexes.add(Pattern.compile(regex));
        }
        boolean leading = true;
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            leading = leading && prefixes.contains(token);
            if (leading || words.contains(token) || regexes.stream().anyMatch(p -> p.matcher(token).matches())) {
                stop.add(i);
            }
        }
        if (stop.size() == tokens.size()) {
            stop.clear();
        }
        return stop;
    }

    private static Set<String> words(String type, LanguageCode language, int entityType) {
        Set<String> words = new HashSet<>();
        String key = type + "_" + language.ISO639_3();
        addWords(words, key, type);
        addWords(words, key + "_" + NEConstants.toString(entityType), type);
        return words;
    }

    private static void addWords(Set<String> words, String key, String type) {
        for (TSVFile.Line line : DATA.lines(key)) {
            String word = line.getData()[0].trim();
            words.add("regexes".equals(type) ? word : NameStringNormalizer.normalize(word, null, null, 0).replace(" ", ""));
        }
    }
}
