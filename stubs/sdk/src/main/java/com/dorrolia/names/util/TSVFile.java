/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.names.util;

/** A tab-separated data file. */
public final class TSVFile {
    private TSVFile() {
    }

    /** One line of a data file, split into its columns. */
    public static class Line {
        private final String[] data;

        public Line(String[] columns) {
            this.data = columns;
        }

        public String[] getData() {
            return data;
        }

        /** @return the line as it stands in a file: the columns joined by tabs */
        public String getOriginal() {
            return String.join("\t", data);
        }

        @Override
        public String toString() {
            return getOriginal();
        }
    }
}
