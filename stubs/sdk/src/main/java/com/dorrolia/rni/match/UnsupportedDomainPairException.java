/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match;

/** The two names are of kinds that are not compared, such as different entity types. */
public class UnsupportedDomainPairException extends NameMatchingException {
    public UnsupportedDomainPairException(String message) {
        super(message);
    }
}
