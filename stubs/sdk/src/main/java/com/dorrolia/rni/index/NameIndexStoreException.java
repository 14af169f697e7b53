/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index;

/** A name could not be indexed or queried. */
public class NameIndexStoreException extends Exception {
    public NameIndexStoreException(String message) {
        super(message);
    }
}
