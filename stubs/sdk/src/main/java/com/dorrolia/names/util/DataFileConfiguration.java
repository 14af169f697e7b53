/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.names.util;

/** The TSV data files under a folder of the BT root, by key. */
public class DataFileConfiguration {
    private final String root;
    private final String path;

    private DataFileConfiguration(String root, String path) {
        this.root = root;
        this.path = path;
    }

    public static DataFileConfiguration getConfiguration(String btRoot, String path) {
        return new DataFileConfiguration(btRoot, path);
    }

    public Iterable<TSVFile.Line> iterate(String key, int columns, String commentPrefix) {
        throw new UnsupportedOperationException("Data files are not in this SDK stand-in yet");
    }
}
