/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.names.parameters.internal;

/** A setting names an unknown parameter or gives it a value of the wrong type. */
public class ParameterException extends Exception {
    public ParameterException(String message) {
        super(message);
    }
}
