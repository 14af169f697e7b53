/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.util;

import java.util.Locale;

/** Named-entity type codes. */
public final class NEConstants {
    public static final int UNKNOWN = 0;
    public static final int PERSON = 1;
    public static final int LOCATION = 2;
    public static final int ORGANIZATION = 3;

    private static final String[] NAMES = {"UNKNOWN", "PERSON", "LOCATION", "ORGANIZATION"};

    private NEConstants() {
    }

    public static String toString(int entityType) {
        return entityType >= 0 && entityType < NAMES.length ? NAMES[entityType] : Integer.toString(entityType);
    }

    public static int parse(String name) throws InvalidNamedEntityTypeNameException {
        if (name != null) {
            String upper = name.trim().toUpperCase(Locale.ROOT);
            for (int i = 0; i < NAMES.length; i++) {
                if (NAMES[i].equals(upper)) {
                    return i;
                }
            }
        }
        throw new InvalidNamedEntityTypeNameException(name);
    }
}
