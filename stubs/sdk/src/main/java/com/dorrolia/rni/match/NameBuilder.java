/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.util.Arrays;
import java.util.Objects;

/** Describes a name before it is built. Exactly one of data and fieldedData is set once it is built. */
public class NameBuilder {
    String data;
    String[] fieldedData;
    LanguageCode language;
    LanguageCode hintLanguage;
    ISO15924 script;
    String uid;
    int entityType = NEConstants.UNKNOWN;
    String entityUid;
    LanguageCode languageOfOrigin;
    LanguageCode derivedLanguageOfOrigin;
    String extra;
    FieldType[] fieldTypes;

    public static NameBuilder data(String data) {
        NameBuilder b = new NameBuilder();
        b.data = data;
        return b;
    }

    public static NameBuilder fieldedData(String[] fields) {
        NameBuilder b = new NameBuilder();
        b.fieldedData = fields;
        return b;
    }

    public static NameBuilder fromName(Name name) {
        NameBuilder b = new NameBuilder();
        b.data = name.fieldedData == null ? name.data : null;
        b.fieldedData = name.fieldedData;
        b.language = name.language;
        b.hintLanguage = name.hintLanguage;
        b.script = name.script;
        b.uid = name.uid;
        b.entityType = name.entityType;
        b.entityUid = name.entityUid;
        b.languageOfOrigin = name.languageOfOrigin;
        b.derivedLanguageOfOrigin = name.derivedLanguageOfOrigin;
        b.extra = name.extra;
        b.fieldTypes = name.fieldTypes;
        return b;
    }

    public void setData(String data) {
        this.data = data;
        this.fieldedData = null;
    }

    public void setFieldedData(String[] fields) {
        this.fieldedData = fields;
        this.data = null;
    }

    public String[] fieldedData() {
        return fieldedData;
    }

    public String data() {
        return data;
    }

    public LanguageCode language() {
        return language;
    }

    public LanguageCode hintLanguage() {
        return hintLanguage;
    }

    public ISO15924 script() {
        return script;
    }

    public String uid() {
        return uid;
    }

    public int entityType() {
        return entityType;
    }

    public String entityUid() {
        return entityUid;
    }

    public LanguageCode languageOfOrigin() {
        return languageOfOrigin;
    }

    public LanguageCode derivedLanguageOfOrigin() {
        return derivedLanguageOfOrigin;
    }

    public String extra() {
        return extra;
    }

    public FieldType[] fieldTypes() {
        return fieldTypes;
    }

    public NameBuilder language(LanguageCode language) {
        this.language = language;
        return this;
    }

    public NameBuilder hintLanguage(LanguageCode hintLanguage) {
        this.hintLanguage = hintLanguage;
        return this;
    }

    public NameBuilder script(ISO15924 script) {
        this.script = script;
        return this;
    }

    public NameBuilder uid(String uid) {
        this.uid = uid;
        return this;
    }

    public NameBuilder entityType(int entityType) {
        this.entityType = entityType;
        return this;
    }

    public NameBuilder entityUid(String entityUid) {
        this.entityUid = entityUid;
        return this;
    }

    public NameBuilder languageOfOrigin(LanguageCode languageOfOrigin) {
        this.languageOfOrigin = languageOfOrigin;
        return this;
    }

    public NameBuilder derivedLanguageOfOrigin(LanguageCode derivedLanguageOfOrigin) {
        this.derivedLanguageOfOrigin = derivedLanguageOfOrigin;
        return this;
    }

    public NameBuilder extra(String extra) {
        this.extra = extra;
        return this;
    }

    public NameBuilder fieldTypes(FieldType[] fieldTypes) {
        this.fieldTypes = fieldTypes;
        return this;
    }

    public Name build() {
        return new Name(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NameBuilder && build().equals(((NameBuilder) o).build());
    }

    @Override
    public int hashCode() {
        return Objects.hash(data, Arrays.hashCode(fieldedData), language, entityType);
    }
}
