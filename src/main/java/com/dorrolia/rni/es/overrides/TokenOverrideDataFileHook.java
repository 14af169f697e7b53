/*
 * Keeps token override lines per key in memory and serves them to a data-file reader in place of
 * file contents. addData stores a key's lines and marks that key changed. setMasterVersion raises
 * the target version, and outOfDate reports true once for each rise, but only when some key has
 * changed. iterate returns the stored lines, checking column counts when asked.
 */
package com.dorrolia.rni.es.overrides;

import com.dorrolia.names.util.DataFileHook;
import com.dorrolia.names.util.TSVFile;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class TokenOverrideDataFileHook implements DataFileHook {

    /**
     * getChangedKeys returns this concurrent set itself, so callers see keys that addData adds
     * later.
     */
    Set<String> changedKeys = ConcurrentHashMap.newKeySet();
    Map<String, Iterable<TSVFile.Line>> tokenOverrides = new ConcurrentHashMap<>();
    private long version;
    /**
     * Volatile so that a write from the unsynchronized setMasterVersion is seen by outOfDate.
     */
    private volatile long masterVersion;

    /**
     * Checks whether the data file cache is out of date.
     *
     * @return boolean indicating whether the cache is out of date or not.
     */
    @Override
    public synchronized boolean outOfDate() {
        if (changedKeys.isEmpty()) {
            return false;
        }
        // With version 2 and master 3, this returns true and sets version to 3, so the next call
        // returns false until the master rises again.
        if (version < masterVersion) {
            // catch up with the master version
            version = masterVersion;
            return true;
        }
        return false;
    }

    @Override
    public Collection<String> getChangedKeys() {
        return changedKeys;
    }

    @Override
    public Iterable<TSVFile.Line> iterate(String key, int columns, Callable<Iterable<TSVFile.Line>> original) {
        // With -1 there is no check, and the result is null for a key never added.
        if (columns == -1) {
            return tokenOverrides.get(key);
        }
        Iterable<TSVFile.Line> lines = tokenOverrides.get(key);
        if (lines != null) {
            for (TSVFile.Line line : lines) {
                String[] data = line.getData();
                // Zero or negative counts also skip the check; with columns 2, a three-field line
                // throws.
                if (data.length != columns && columns > 0) {
                    throw new ReadException(
                            String.format("Found %d columns (expected %d) on line %s of %s.", data.length, columns, line, key));
                }
            }
        }
        return lines;
    }

    public void setMasterVersion(int version) {
        masterVersion = version;
    }

    public void addData(String key, Iterable<TSVFile.Line> lines) {
        changedKeys.add(key);
        tokenOverrides.put(key, lines);
    }

    public static final class ReadException extends RuntimeException {

        private ReadException(String message) {
            super(message);
        }

        private ReadException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
