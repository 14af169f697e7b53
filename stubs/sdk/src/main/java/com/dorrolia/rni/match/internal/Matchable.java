/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.internal;

/** A value the matcher compares: a name, a date or an address. */
public interface Matchable {
}
