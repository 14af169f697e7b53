/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match;

/** Role of a field of a fielded name. The order of the constants is a wire format: only append. */
public enum FieldType {
    GIVEN, SURNAME, MIDDLE, PREFIX, SUFFIX, OTHER
}
