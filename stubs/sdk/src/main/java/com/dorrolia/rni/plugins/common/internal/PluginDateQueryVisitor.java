/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.plugins.common.internal;

import com.dorrolia.rni.index.internal.QuerySpec;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;

/** Turns a date {@code QuerySpec} into a Lucene query over the key sub-fields, each term with the given occur. */
public class PluginDateQueryVisitor {
    private final String fieldPrefix;
    private final BooleanClause.Occur occur;

    public PluginDateQueryVisitor(String fieldPrefix, BooleanClause.Occur occur) {
        this.fieldPrefix = fieldPrefix;
        this.occur = occur;
    }

    public Query visit(QuerySpec spec) {
        return KeyQueries.build(fieldPrefix, spec, occur);
    }
}
