/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match;

/** Two names could not be matched. */
public class NameMatchingException extends Exception {
    public NameMatchingException(String message) {
        super(message);
    }
}
