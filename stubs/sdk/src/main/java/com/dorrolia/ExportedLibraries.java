/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import it.unimi.dsi.fastutil.ints.Int2DoubleOpenHashMap;

/**
 * The library classes the SDK hands on to its callers under its own (relocated) packages. Naming them here keeps
 * them and what they need in the minimized jar.
 */
final class ExportedLibraries {
    static final Class<?>[] CLASSES = {ObjectMapper.class, Strings.class, Int2DoubleOpenHashMap.class};

    private ExportedLibraries() {
    }
}
