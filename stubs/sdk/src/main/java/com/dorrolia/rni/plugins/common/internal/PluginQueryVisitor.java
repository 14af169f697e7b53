/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.plugins.common.internal;

import com.dorrolia.rni.index.internal.QuerySpec;

import org.apache.lucene.search.BooleanClause;

/**
 * Turns a name or address {@code QuerySpec} into a Lucene query over the key sub-fields: any key term makes a
 * document a candidate, and the more terms it has the higher it scores.
 */
public class PluginQueryVisitor {
    /** Supplies the number of documents, or -1 when they are not counted. */
    @FunctionalInterface
    public interface CountFunction {
        int count() throws Exception;
    }

    private final String fieldPrefix;
    private final CountFunction countFunction;
    private final boolean scoring;

    public PluginQueryVisitor(String fieldPrefix, CountFunction countFunction, boolean scoring) {
        this.fieldPrefix = fieldPrefix;
        this.countFunction = countFunction;
        this.scoring = scoring;
    }

    public PluginQueryVisitor(String fieldPrefix, int count, boolean scoring) {
        this(fieldPrefix, () -> count, scoring);
    }

    public org.apache.lucene.search.Query visit(QuerySpec spec) {
        return KeyQueries.build(fieldPrefix, spec, scoring ? BooleanClause.Occur.SHOULD : BooleanClause.Occur.FILTER);
    }
}
