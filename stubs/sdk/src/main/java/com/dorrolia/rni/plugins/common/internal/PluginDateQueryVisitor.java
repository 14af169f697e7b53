/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.plugins.common.internal;

import org.apache.lucene.search.BooleanClause;

/** Turns a date {@code QuerySpec} into a Lucene query over the key sub-fields. */
public class PluginDateQueryVisitor {
    private final String fieldPrefix;
    private final BooleanClause.Occur occur;

    public PluginDateQueryVisitor(String fieldPrefix, BooleanClause.Occur occur) {
        this.fieldPrefix = fieldPrefix;
        this.occur = occur;
    }

    public String getFieldPrefix() {
        return fieldPrefix;
    }

    public BooleanClause.Occur getOccur() {
        return occur;
    }
}
