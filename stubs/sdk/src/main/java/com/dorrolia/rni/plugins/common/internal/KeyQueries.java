/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.plugins.common.internal;

import com.dorrolia.rni.index.internal.ExtractTermsQueryVisitor;
import com.dorrolia.rni.index.internal.IndexFields;
import com.dorrolia.rni.index.internal.QuerySpec;

import org.apache.lucene.document.IntPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/** Lucene queries over key sub-fields. */
final class KeyQueries {
    private KeyQueries() {
    }

    static Query build(String fieldPrefix, QuerySpec spec, BooleanClause.Occur occur) {
        if (spec.getTerms().isEmpty()) {
            return new MatchNoDocsQuery("no key terms");
        }
        BooleanQuery.Builder query = new BooleanQuery.Builder();
        for (ExtractTermsQueryVisitor.TermSpec term : spec.getTerms()) {
            String field = fieldPrefix + term.getField().fieldName();
            query.add(term.getField().getFieldType() == IndexFields.IndexFieldType.INT_INDEXED_NOT_STORED
                    ? IntPoint.newExactQuery(field, Integer.parseInt(term.getValue()))
                    : new TermQuery(new Term(field, term.getValue())), occur);
        }
        return query.build();
    }
}
