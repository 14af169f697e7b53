/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.plugins.common.internal.PluginDateQueryVisitor;
import com.dorrolia.rni.plugins.common.internal.PluginQueryVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.search.Query;

/** A candidate query over the key fields, independent of the search engine: a list of key terms. */
public class QuerySpec {
    private final List<ExtractTermsQueryVisitor.TermSpec> terms = new ArrayList<>();

    public QuerySpec() {
    }

    public void add(IndexFields field, String value) {
        terms.add(new ExtractTermsQueryVisitor.TermSpec(field, value));
    }

    public List<ExtractTermsQueryVisitor.TermSpec> getTerms() {
        return Collections.unmodifiableList(terms);
    }

    public Query accept(PluginQueryVisitor visitor) {
        return visitor.visit(this);
    }

    public Query accept(PluginDateQueryVisitor visitor) {
        return visitor.visit(this);
    }
}
