/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.names.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

/** The TSV data files of a folder under the BT root, by key: the key's file is {@code <key>.txt}. */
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

    /**
     * @param key the data file key
     * @param columns the number of columns every line must have, or -1 for any
     * @param commentPrefix lines starting with it are skipped, as are blank lines
     * @return the lines of the key's file, or null when there is no such file
     */
    public Iterable<TSVFile.Line> iterate(String key, int columns, String commentPrefix) {
        if (root == null || path == null) {
            return null;
        }
        Path file = Paths.get(root, path, key + ".txt");
        List<String> raw = AccessController.doPrivileged((PrivilegedAction<List<String>>) () -> {
            try {
                return Files.isRegularFile(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : null;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        if (raw == null) {
            return null;
        }
        List<TSVFile.Line> lines = new ArrayList<>();
        for (String text : raw) {
            if (text.trim().isEmpty() || text.startsWith(commentPrefix)) {
                continue;
            }
            TSVFile.Line line = new TSVFile.Line(text.split("\t"));
            if (columns > 0 && line.getData().length != columns) {
                throw new IllegalArgumentException(String.format("Found %d columns (expected %d) on line %s of %s",
                        line.getData().length, columns, text, file));
            }
            lines.add(line);
        }
        return lines;
    }
}
