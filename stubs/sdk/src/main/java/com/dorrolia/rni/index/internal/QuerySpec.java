/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.plugins.common.internal.PluginDateQueryVisitor;
import com.dorrolia.rni.plugins.common.internal.PluginQueryVisitor;

import org.apache.lucene.search.Query;

/** A candidate query over the key fields, independent of the search engine. */
public class QuerySpec {
    public Query accept(PluginQueryVisitor visitor) {
        throw new UnsupportedOperationException("Key queries are not in this SDK stand-in yet");
    }

    public Query accept(PluginDateQueryVisitor visitor) {
        throw new UnsupportedOperationException("Key queries are not in this SDK stand-in yet");
    }
}
