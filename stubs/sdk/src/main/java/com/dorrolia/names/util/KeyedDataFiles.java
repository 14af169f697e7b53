/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.names.util;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.util.Pathnames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The lines of one kind of data file, by key, from a {@link DataFileHook} when one is set and has lines for the key,
 * else from the files of the folder a parameter names. A hook that reports itself out of date has its changed keys
 * read again.
 */
public final class KeyedDataFiles {
    private final String pathParameter;
    private final Map<String, List<TSVFile.Line>> cache = new ConcurrentHashMap<>();
    private volatile DataFileHook hook;

    /** @param pathParameter the parameter naming the folder of the files, relative to the BT root */
    public KeyedDataFiles(String pathParameter) {
        this.pathParameter = pathParameter;
    }

    public void setHook(DataFileHook hook) {
        this.hook = hook;
        cache.clear();
    }

    /** @return the lines for a key; none when neither the hook nor a file has any */
    public List<TSVFile.Line> lines(String key) {
        DataFileHook h = hook;
        if (h != null && h.outOfDate()) {
            for (String changed : h.getChangedKeys()) {
                cache.remove(changed);
            }
        }
        return cache.computeIfAbsent(key, k -> load(h, k));
    }

    private List<TSVFile.Line> load(DataFileHook h, String key) {
        Iterable<TSVFile.Line> lines = null;
        if (h != null) {
            try {
                lines = h.iterate(key, -1, () -> fileLines(key));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the data of " + key, e);
            }
        }
        if (lines == null) {
            lines = fileLines(key);
        }
        List<TSVFile.Line> result = new ArrayList<>();
        if (lines != null) {
            lines.forEach(result::add);
        }
        return Collections.unmodifiableList(result);
    }

    private Iterable<TSVFile.Line> fileLines(String key) {
        return DataFileConfiguration.getConfiguration(new Pathnames().getBTRootDirectory(),
                ParameterProfile.staticValue(pathParameter)).iterate(key, -1, "#");
    }
}
