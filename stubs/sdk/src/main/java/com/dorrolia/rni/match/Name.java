/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match;

import com.dorrolia.rni.match.internal.Matchable;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.util.Arrays;
import java.util.Objects;

/** A name as indexed and matched. */
public class Name implements Matchable {
    final String data;
    final String[] fieldedData;
    final LanguageCode language;
    final LanguageCode hintLanguage;
    final ISO15924 script;
    final String uid;
    final int entityType;
    final String entityUid;
    final LanguageCode languageOfOrigin;
    final LanguageCode derivedLanguageOfOrigin;
    final String extra;
    final FieldType[] fieldTypes;

    Name(NameBuilder b) {
        this.fieldedData = b.fieldedData;
        this.data = b.fieldedData != null ? String.join(" ", b.fieldedData) : b.data;
        this.language = b.language;
        this.hintLanguage = b.hintLanguage;
        this.script = b.script;
        this.uid = b.uid;
        this.entityType = b.entityType;
        this.entityUid = b.entityUid;
        this.languageOfOrigin = b.languageOfOrigin;
        this.derivedLanguageOfOrigin = b.derivedLanguageOfOrigin;
        this.extra = b.extra;
        this.fieldTypes = b.fieldTypes;
    }

    public String getData() {
        return data;
    }

    public String dataToString() {
        return data;
    }

    public LanguageCode getLanguage() {
        return language;
    }

    public ISO15924 getScript() {
        return script;
    }

    public int getEntityType() {
        return entityType;
    }

    public String getUid() {
        return uid;
    }

    public LanguageCode getLanguageOfOrigin() {
        return languageOfOrigin;
    }

    public LanguageCode getHintLanguage() {
        return hintLanguage;
    }

    public Name obtainCompletedName() {
        throw new UnsupportedOperationException("Name completion is not in this SDK stand-in yet");
    }

    public byte[] serialize() {
        throw new UnsupportedOperationException("Name serialization is not in this SDK stand-in yet");
    }

    public static Name deserialize(byte[] bytes) {
        return deserialize(bytes, 0);
    }

    public static Name deserialize(byte[] bytes, int offset) {
        throw new UnsupportedOperationException("Name serialization is not in this SDK stand-in yet");
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Name)) {
            return false;
        }
        Name n = (Name) o;
        return Objects.equals(data, n.data) && Arrays.equals(fieldedData, n.fieldedData) && language == n.language
                && hintLanguage == n.hintLanguage && script == n.script && Objects.equals(uid, n.uid)
                && entityType == n.entityType && Objects.equals(entityUid, n.entityUid)
                && languageOfOrigin == n.languageOfOrigin && derivedLanguageOfOrigin == n.derivedLanguageOfOrigin
                && Objects.equals(extra, n.extra) && Arrays.equals(fieldTypes, n.fieldTypes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(data, language, script, entityType, uid);
    }

    @Override
    public String toString() {
        return data;
    }
}
