/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.IndexStoreDataModelFlags;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexStoreException;
import com.dorrolia.rni.match.Name;

import java.util.List;

/** The index keys of names, and the candidate queries over them. */
public class LuceneNameIndexStoreSessionHelper {
    private final IndexStoreDataModelFlags flags;

    public LuceneNameIndexStoreSessionHelper(IndexStoreDataModelFlags flags) {
        this.flags = flags;
    }

    public QuerySpec buildQuerySpec(NameIndexQuery query) throws NameIndexStoreException {
        throw new UnsupportedOperationException("Name keys are not in this SDK stand-in yet");
    }

    public List<FieldSpec> deriveFieldsForName(Name name) throws NameIndexStoreException {
        throw new UnsupportedOperationException("Name keys are not in this SDK stand-in yet");
    }
}
