/*
 * Abstract mapped field type for fields that are indexed, stored and have doc values, with simple
 * match-only text search and an empty meta map. Existence checks use doc values when the type
 * reports them and fall back to a term on the _field_names field otherwise. Field data requires
 * doc values and is served as binary values under the keyword values-source type.
 */
package com.dorrolia.rni.es;

import java.util.HashMap;
import java.util.function.Supplier;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.DocValuesFieldExistsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.fielddata.plain.BytesBinaryIndexFieldData;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.mapper.TextSearchInfo;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.search.aggregations.support.CoreValuesSourceType;
import org.elasticsearch.search.lookup.SearchLookup;

@SuppressWarnings("serial")
abstract class RNIMappedFieldType extends MappedFieldType
{


    RNIMappedFieldType(String name) {
        super(name, true, true, true,
                TextSearchInfo.SIMPLE_MATCH_ONLY,
                new HashMap<>());
    }

    @Override
    public Query existsQuery(SearchExecutionContext context) {
        // The constructor turns doc values on, so this branch applies unless a subclass reports
        // otherwise.
        if (hasDocValues()) {
            return new DocValuesFieldExistsQuery(name());
        } else {
            return new TermQuery(new Term("_field_names", name()));
        }
    }

    @Override
    public IndexFieldData.Builder fielddataBuilder(String fullyQualifiedIndexName, Supplier<SearchLookup> unused) {
        failIfNoDocValues();
        return new BytesBinaryIndexFieldData.Builder(name(), CoreValuesSourceType.KEYWORD);
    }

}
