/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index.internal;

/** The key sub-fields of every rni field, and how each is indexed. */
public enum IndexFields {
    NAME_STORE("nm_store", IndexFieldType.BINARY),
    NAME_TOKEN("nm_tok", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    NAME_PHONETIC("nm_phon", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    NAME_INITIAL("nm_init", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED),
    DATE_STORE("dt_store", IndexFieldType.BINARY),
    DATE_YEAR("dt_year", IndexFieldType.INT_INDEXED_NOT_STORED),
    DATE_MONTH("dt_month", IndexFieldType.INT_INDEXED_NOT_STORED),
    DATE_DAY("dt_day", IndexFieldType.INT_INDEXED_NOT_STORED),
    ADDR_STORE("ad_store", IndexFieldType.BINARY),
    ADDR_TOKEN("ad_tok", IndexFieldType.STRING_INDEXED_TOKENIZED_NOT_STORED);

    /** How a key field is stored and indexed. */
    public enum IndexFieldType {
        BINARY,
        STRING_INDEXED_TOKENIZED_NOT_STORED,
        STRING_INDEXED_TOKENIZED_NOT_STORED_MULTIVALUED,
        STRING_INDEXED_TOKENIZED_NOT_STORED_WITH_NORMS,
        STRING_INDEXED_NOT_TOKENIZED_NOT_STORED,
        STRING_INDEXED_NOT_TOKENIZED_NOT_STORED_WITH_NORMS,
        STRING_INDEXED_NOT_TOKENIZED_NOT_STORED_MULTIVALUED,
        STRING_INDEXED_NOT_TOKENIZED_STORED,
        STRING_INDEXED_NOT_TOKENIZED_STORED_WITH_NORMS,
        STRING_INDEXED_TOKENIZED_STORED,
        STRING_INDEXED_TOKENIZED_STORED_MULTIVALUED,
        STRING_INDEXED_TOKENIZED_STORED_WITH_NORMS,
        STORED_ONLY,
        INT_INDEXED_NOT_STORED
    }

    private final String fieldName;
    private final IndexFieldType fieldType;

    IndexFields(String fieldName, IndexFieldType fieldType) {
        this.fieldName = fieldName;
        this.fieldType = fieldType;
    }

    public String fieldName() {
        return fieldName;
    }

    public IndexFieldType getFieldType() {
        return fieldType;
    }
}
