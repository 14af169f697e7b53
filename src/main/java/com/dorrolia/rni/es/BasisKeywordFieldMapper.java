/*
 * Indexes one string per document as a single untokenized Lucene term. The value comes from the
 * parse context's external value when a parent mapper has set one, and otherwise from the current
 * parser token. The Builder's index, store and norms parameters decide the frozen FieldType made
 * in build, which the mapper keeps and reuses for every field it adds. getMergeBuilder makes a new
 * Builder filled from this mapper's stored flags, so a mapping update can be merged against the
 * current settings.
 */
package com.dorrolia.rni.es;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.common.lucene.Lucene;
import org.elasticsearch.index.mapper.ContentPath;
import org.elasticsearch.index.mapper.FieldMapper;
import org.elasticsearch.index.mapper.KeywordFieldMapper;
import org.elasticsearch.index.mapper.ParseContext;
import org.elasticsearch.index.mapper.TextParams;

/**
 * An untokenized keyword sub-field of the RNI fields. Its parent hands it the value to index as an external value.
 */
public class BasisKeywordFieldMapper extends FieldMapper {
    private static final String CONTENT_TYPE = "keyword";

    private final FieldType fieldType;
    private final boolean indexed;
    private final boolean stored;
    private final boolean hasNorms;

    /**
     * Lets the parameter getters read an existing mapper's values back when Builder.init copies
     * them; any other mapper type throws ClassCastException here.
     */
    private static BasisKeywordFieldMapper toType(FieldMapper in) {
        return (BasisKeywordFieldMapper) in;
    }

    /**
     * Builder for BasisKeywordFieldMapper; its <code>index</code>, <code>store</code> and <code>norms</code>
     * parameters are set by name.
     */
    public static class Builder extends FieldMapper.Builder {
        /**
         * Defaults: indexed, not stored and without norms.
         */
        private final Parameter<Boolean> indexed = Parameter.indexParam(m -> toType(m).indexed, true);
        private final Parameter<Boolean> stored = Parameter.storeParam(m -> toType(m).stored, false);
        private final Parameter<Boolean> hasNorms = TextParams.norms(false, m -> toType(m).hasNorms);

        /**
         * Constructor.
         *
         * @param name of field to create
         */
        public Builder(String name) {
            super(name);
        }

        @Override
        protected List<Parameter<?>> getParameters() {
            return Arrays.asList(indexed, stored, hasNorms);
        }

        @Override
        public BasisKeywordFieldMapper build(ContentPath contentPath) {
            FieldType fieldType = new FieldType();
            fieldType.setTokenized(false);
            // An indexed value keeps only document ids (DOCS), with no frequencies or positions,
            // as each value is one whole term.
            fieldType.setIndexOptions(indexed.getValue() ? IndexOptions.DOCS : IndexOptions.NONE);
            fieldType.setStored(stored.getValue());
            fieldType.setOmitNorms(!hasNorms.getValue());
            // Freezing makes the type immutable, since this one instance is shared by every Field
            // the mapper creates.
            fieldType.freeze();
            return new BasisKeywordFieldMapper(name, fieldType,
                    new KeywordFieldMapper.KeywordFieldType(buildFullName(contentPath), fieldType), copyTo.build(), this);
        }
    }

    private BasisKeywordFieldMapper(String simpleName, FieldType fieldType, KeywordFieldMapper.KeywordFieldType mappedFieldType,
                                    CopyTo copyTo, Builder builder) {
        // No multi-fields, and the keyword analyzer, which keeps the whole value as one token.
        super(simpleName, mappedFieldType, Lucene.KEYWORD_ANALYZER, MultiFields.empty(), copyTo);
        this.fieldType = fieldType;
        this.indexed = builder.indexed.getValue();
        this.stored = builder.stored.getValue();
        this.hasNorms = builder.hasNorms.getValue();
    }

    @Override
    protected void parseCreateField(ParseContext context) throws IOException {
        // A JSON null yields no value, and the document then gets no field at all.
        String value = context.externalValueSet() ? context.externalValue().toString() : context.parser().textOrNull();
        if (value == null) {
            return;
        }
        context.doc().add(new Field(fieldType().name(), new BytesRef(value), fieldType));
        // Records the field in the field-names field only when it is searchable.
        if (indexed) {
            createFieldNamesField(context);
        }
    }

    @Override
    public FieldMapper.Builder getMergeBuilder() {
        return new Builder(simpleName()).init(this);
    }

    @Override
    protected String contentType() {
        return CONTENT_TYPE;
    }
}
