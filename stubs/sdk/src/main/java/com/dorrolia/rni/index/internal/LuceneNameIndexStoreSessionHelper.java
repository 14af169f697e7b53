/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexStoreException;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.internal.NameMatcher;
import com.dorrolia.rni.match.internal.NameToken;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The index keys of names (normalized tokens, their phonetic keys and their initials) and the candidate queries
 * over them.
 */
public class LuceneNameIndexStoreSessionHelper {
    private final IndexStoreDataModelFlags flags;

    public LuceneNameIndexStoreSessionHelper(IndexStoreDataModelFlags flags) {
        this.flags = flags;
    }

    /** @return a query for the names that share a token, a phonetic key or an initial with the query name */
    public QuerySpec buildQuerySpec(NameIndexQuery query) throws NameIndexStoreException {
        QuerySpec spec = new QuerySpec();
        for (NameToken token : NameMatcher.tokens(query.getName().obtainCompletedName())) {
            String text = token.getText();
            if (text.length() == 1) {
                spec.add(IndexFields.NAME_INITIAL, text);
            } else {
                spec.add(IndexFields.NAME_TOKEN, text);
                String key = NameMatcher.phoneticKey(text);
                if (!key.isEmpty()) {
                    spec.add(IndexFields.NAME_PHONETIC, key);
                }
            }
        }
        return spec;
    }

    /** @return the stored name and its keys */
    public List<FieldSpec> deriveFieldsForName(Name name) throws NameIndexStoreException {
        List<FieldSpec> fields = new ArrayList<>();
        fields.add(new FieldSpec(IndexFields.NAME_STORE, name.serialize()));
        Set<String> tokens = new LinkedHashSet<>();
        Set<String> keys = new LinkedHashSet<>();
        Set<String> initials = new LinkedHashSet<>();
        for (NameToken token : NameMatcher.tokens(name)) {
            String text = token.getText();
            tokens.add(text);
            initials.add(text.substring(0, 1));
            String key = NameMatcher.phoneticKey(text);
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        fields.add(new FieldSpec(IndexFields.NAME_TOKEN, String.join(" ", tokens)));
        fields.add(new FieldSpec(IndexFields.NAME_PHONETIC, String.join(" ", keys)));
        fields.add(new FieldSpec(IndexFields.NAME_INITIAL, String.join(" ", initials)));
        return fields;
    }
}
