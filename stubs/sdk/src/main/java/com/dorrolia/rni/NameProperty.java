/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni;

import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

/** The properties of a name, keyed as in a JSON name object. */
public enum NameProperty {
    LANGUAGE("language"),
    HINT_LANGUAGE("hintLanguage"),
    SCRIPT("script"),
    UID("uid"),
    ENTITY_TYPE("entityType"),
    LANGUAGE_OF_ORIGIN("languageOfOrigin");

    private final String key;

    NameProperty(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }

    /** @throws IllegalArgumentException for a key that is not a name property */
    public static NameProperty lookupByName(String jsonKey) {
        for (NameProperty p : values()) {
            if (p.key.equals(jsonKey)) {
                return p;
            }
        }
        throw new IllegalArgumentException("Unknown name property: " + jsonKey);
    }

    /** @return this property's value of the name as text, or null when it has none */
    public String getPropFromName(Name name) {
        switch (this) {
            case LANGUAGE:
                return name.getLanguage() == null ? null : name.getLanguage().ISO639_3();
            case HINT_LANGUAGE:
                return name.getHintLanguage() == null ? null : name.getHintLanguage().ISO639_3();
            case SCRIPT:
                return name.getScript() == null ? null : name.getScript().toString();
            case UID:
                return name.getUid();
            case ENTITY_TYPE:
                return NEConstants.toString(name.getEntityType());
            default:
                return name.getLanguageOfOrigin() == null ? null : name.getLanguageOfOrigin().ISO639_3();
        }
    }

    /** Sets this property of the builder from its text form. */
    public NameBuilder updateBuilder(NameBuilder builder, String value) {
        switch (this) {
            case LANGUAGE:
                return builder.language(language(value));
            case HINT_LANGUAGE:
                return builder.hintLanguage(language(value));
            case SCRIPT:
                try {
                    return builder.script(value == null ? null : ISO15924.valueOf(value));
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("Unknown script: " + value);
                }
            case UID:
                return builder.uid(value);
            case ENTITY_TYPE:
                try {
                    return builder.entityType(NEConstants.parse(value));
                } catch (InvalidNamedEntityTypeNameException e) {
                    throw new IllegalArgumentException(e.getMessage());
                }
            default:
                return builder.languageOfOrigin(language(value));
        }
    }

    private static LanguageCode language(String code) {
        if (code == null) {
            return null;
        }
        LanguageCode language = LanguageCode.lookupByISO639(code);
        if (language == null) {
            throw new IllegalArgumentException("Unknown language: " + code);
        }
        return language;
    }
}
