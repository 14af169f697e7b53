/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.names.util;

import java.util.Collection;
import java.util.concurrent.Callable;

/** Replaces the lines of data files, by key, with data kept elsewhere. */
public interface DataFileHook {
    /** @return true when some key's data changed since the SDK last looked */
    boolean outOfDate();

    /** @return the keys whose data changed */
    Collection<String> getChangedKeys();

    /**
     * @param key data file key
     * @param columns expected column count, or -1 for no check
     * @param original loads the file's own lines
     * @return the lines for the key, or null when the hook has none
     */
    Iterable<TSVFile.Line> iterate(String key, int columns, Callable<Iterable<TSVFile.Line>> original) throws Exception;
}
