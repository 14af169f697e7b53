/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.util;

/** An entity-type name that {@link NEConstants} does not know. */
public class InvalidNamedEntityTypeNameException extends Exception {
    public InvalidNamedEntityTypeNameException(String name) {
        super("Invalid named entity type: " + name);
    }
}
