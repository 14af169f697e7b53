/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rosette;

/** A language the SDK cannot process. */
public class RosetteUnsupportedLanguageException extends RosetteRuntimeException {
    public RosetteUnsupportedLanguageException(String message) {
        super(message);
    }
}
