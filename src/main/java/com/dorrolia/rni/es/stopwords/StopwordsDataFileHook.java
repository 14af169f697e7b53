package com.dorrolia.rni.es.stopwords;

import com.dorrolia.names.util.DataFileHook;
import com.dorrolia.names.util.TSVFile;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds stopword lines per key in memory and tracks which keys changed, for comparison against the
 * master record version.
 */
public class StopwordsDataFileHook implements DataFileHook {
    private Set<String> changedKeys = ConcurrentHashMap.newKeySet();
    private Map<String, Iterable<TSVFile.Line>> stopwords = new ConcurrentHashMap<>();

    private long version;
    private volatile long masterVersion;

    /**
     * Returns true at most once per master version increase, and only after some key has been
     * added. changedKeys is never cleared here.
     */
    public synchronized boolean outOfDate() {
        if (changedKeys.isEmpty()) {
            return false;
        }
        if (version < masterVersion) {
            version = masterVersion;
            return true;
        }
        return false;
    }

    /**
     * Returns a copy, so callers can iterate it while addData keeps adding keys.
     */
    public Collection<String> getChangedKeys() {
        Set<String> temp = new HashSet<>();
        temp.addAll(changedKeys);
        return temp;
    }

    /**
     * Iterate over an existing map entry.
     * @param key the key to iterate.
     * @param columns the number of columns (TSV) in the file.
     * @param original the original function iterating over that key on the file system;
     *                 not used here.
     * @return an iterable of TSV.
     */
    public Iterable<TSVFile.Line> iterate(String key, int columns, Callable<Iterable<TSVFile.Line>> original) {
        // No column check requested.
        if (columns == -1) {
            // Returns null for an unknown key.
            return stopwords.get(key);
        }
        Iterable<TSVFile.Line> lines = stopwords.get(key);
        if (lines != null) {
            // TODO: do this inline with the iterator? perf...
            for (TSVFile.Line line : lines) {
                String[] ld = line.getData();
                // A zero or negative count other than -1 also skips the check. With columns 2, a
                // line with 3 fields throws.
                if (ld.length != columns && columns > 0) {
                    throw new ReadException(
                        String.format("Found %d columns (expected %d) on line %s of %s.", ld.length, columns, line, key));
                }
            }
        }
        return lines;
    }

    public void setMasterVersion(int version) {
        this.masterVersion = version;
    }

    /**
     * Later data for the same key replaces the earlier lines.
     */
    public void addData(String key, Iterable<TSVFile.Line> lines) {
        changedKeys.add(key);
        stopwords.put(key, lines);
    }

    /**
     * Exception we throw on read errors (wrong number of columns, etc.)
     */
    public static final class ReadException extends RuntimeException {

        private ReadException(String s) {
            super(s);
        }

        private ReadException(String msg, Throwable e) {
            super(msg, e);
        }
    }
}
