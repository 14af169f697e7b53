/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rosette;

/** Unchecked failure of the SDK. */
public class RosetteRuntimeException extends RuntimeException {
    public RosetteRuntimeException(String message) {
        super(message);
    }

    public RosetteRuntimeException(Throwable cause) {
        super(cause);
    }
}
