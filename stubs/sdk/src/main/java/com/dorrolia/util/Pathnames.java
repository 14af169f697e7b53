/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.util;

/** Location of the SDK installation (the BT root). */
public class Pathnames {
    private static volatile String btRoot;

    public static void setBTRootDirectory(String path) {
        btRoot = path;
    }

    public String getBTRootDirectory() {
        return btRoot;
    }
}
