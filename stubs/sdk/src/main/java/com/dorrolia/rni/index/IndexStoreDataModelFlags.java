/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index;

/** Options of the name index data model; only the defaults exist. */
public class IndexStoreDataModelFlags {
    public IndexStoreDataModelFlags() {
    }
}
