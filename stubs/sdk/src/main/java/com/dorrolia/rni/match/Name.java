/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match;

import com.dorrolia.rni.match.internal.LengthPrefixed;
import com.dorrolia.rni.match.internal.Matchable;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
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

    public String[] getFieldedData() {
        return fieldedData;
    }

    public FieldType[] getFieldTypes() {
        return fieldTypes;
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

    /**
     * @return this name with its script (from its characters), entity type (PERSON when unknown) and language
     *     (the hint language, else the usual language of its script) filled in
     */
    public Name obtainCompletedName() {
        NameBuilder b = NameBuilder.fromName(this);
        if (b.script == null) {
            b.script = scriptOf(data);
        }
        if (b.entityType == NEConstants.UNKNOWN) {
            b.entityType = NEConstants.PERSON;
        }
        if (b.language == null) {
            b.language = b.hintLanguage != null ? b.hintLanguage : languageOf(b.script);
        }
        return b.build();
    }

    private static ISO15924 scriptOf(String text) {
        Map<ISO15924, Integer> counts = new EnumMap<>(ISO15924.class);
        if (text != null) {
            text.codePoints().filter(Character::isLetter).forEach(c -> {
                ISO15924 script = SCRIPTS.get(Character.UnicodeScript.of(c));
                counts.merge(script == null ? ISO15924.Zyyy : script, 1, Integer::sum);
            });
        }
        return counts.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey)
                .orElse(ISO15924.Zyyy);
    }

    private static LanguageCode languageOf(ISO15924 script) {
        switch (script) {
            case Latn: return LanguageCode.ENGLISH;
            case Cyrl: return LanguageCode.RUSSIAN;
            case Grek: return LanguageCode.GREEK;
            case Arab: return LanguageCode.ARABIC;
            case Hebr: return LanguageCode.HEBREW;
            case Hani: return LanguageCode.CHINESE;
            case Hira:
            case Kana: return LanguageCode.JAPANESE;
            case Hang: return LanguageCode.KOREAN;
            case Deva: return LanguageCode.HINDI;
            case Thai: return LanguageCode.THAI;
            default: return LanguageCode.UNKNOWN;
        }
    }

    private static final Map<Character.UnicodeScript, ISO15924> SCRIPTS = new EnumMap<>(Character.UnicodeScript.class);

    static {
        SCRIPTS.put(Character.UnicodeScript.LATIN, ISO15924.Latn);
        SCRIPTS.put(Character.UnicodeScript.CYRILLIC, ISO15924.Cyrl);
        SCRIPTS.put(Character.UnicodeScript.GREEK, ISO15924.Grek);
        SCRIPTS.put(Character.UnicodeScript.ARABIC, ISO15924.Arab);
        SCRIPTS.put(Character.UnicodeScript.HEBREW, ISO15924.Hebr);
        SCRIPTS.put(Character.UnicodeScript.HAN, ISO15924.Hani);
        SCRIPTS.put(Character.UnicodeScript.HIRAGANA, ISO15924.Hira);
        SCRIPTS.put(Character.UnicodeScript.KATAKANA, ISO15924.Kana);
        SCRIPTS.put(Character.UnicodeScript.HANGUL, ISO15924.Hang);
        SCRIPTS.put(Character.UnicodeScript.DEVANAGARI, ISO15924.Deva);
        SCRIPTS.put(Character.UnicodeScript.THAI, ISO15924.Thai);
        SCRIPTS.put(Character.UnicodeScript.ARMENIAN, ISO15924.Armn);
        SCRIPTS.put(Character.UnicodeScript.GEORGIAN, ISO15924.Geor);
        SCRIPTS.put(Character.UnicodeScript.ETHIOPIC, ISO15924.Ethi);
        SCRIPTS.put(Character.UnicodeScript.BENGALI, ISO15924.Beng);
        SCRIPTS.put(Character.UnicodeScript.TAMIL, ISO15924.Taml);
    }

    public byte[] serialize() {
        return LengthPrefixed.write(out -> {
            out.writeBoolean(fieldedData != null);
            if (fieldedData != null) {
                out.writeInt(fieldedData.length);
                for (String f : fieldedData) {
                    out.writeUTF(f);
                }
            } else {
                LengthPrefixed.writeString(out, data);
            }
            writeEnum(out, language);
            writeEnum(out, hintLanguage);
            writeEnum(out, script);
            LengthPrefixed.writeString(out, uid);
            out.writeInt(entityType);
            LengthPrefixed.writeString(out, entityUid);
            writeEnum(out, languageOfOrigin);
            writeEnum(out, derivedLanguageOfOrigin);
            LengthPrefixed.writeString(out, extra);
            out.writeInt(fieldTypes == null ? -1 : fieldTypes.length);
            if (fieldTypes != null) {
                for (FieldType t : fieldTypes) {
                    out.writeInt(t.ordinal());
                }
            }
        });
    }

    public static Name deserialize(byte[] bytes) {
        return deserialize(bytes, 0);
    }

    public static Name deserialize(byte[] bytes, int offset) {
        return LengthPrefixed.read(bytes, offset, in -> {
            NameBuilder b = new NameBuilder();
            if (in.readBoolean()) {
                String[] fields = new String[in.readInt()];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = in.readUTF();
                }
                b.fieldedData = fields;
            } else {
                b.data = LengthPrefixed.readString(in);
            }
            b.language = readEnum(in, LanguageCode.values());
            b.hintLanguage = readEnum(in, LanguageCode.values());
            b.script = readEnum(in, ISO15924.values());
            b.uid = LengthPrefixed.readString(in);
            b.entityType = in.readInt();
            b.entityUid = LengthPrefixed.readString(in);
            b.languageOfOrigin = readEnum(in, LanguageCode.values());
            b.derivedLanguageOfOrigin = readEnum(in, LanguageCode.values());
            b.extra = LengthPrefixed.readString(in);
            int types = in.readInt();
            if (types >= 0) {
                b.fieldTypes = new FieldType[types];
                for (int i = 0; i < types; i++) {
                    b.fieldTypes[i] = FieldType.values()[in.readInt()];
                }
            }
            return b.build();
        });
    }

    private static void writeEnum(DataOutputStream out, Enum<?> e) throws IOException {
        out.writeInt(e == null ? -1 : e.ordinal());
    }

    private static <T> T readEnum(DataInputStream in, T[] values) throws IOException {
        int ordinal = in.readInt();
        return ordinal < 0 ? null : values[ordinal];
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
