/*
 * Converts names between XContent and NameBuilder or Name values. parse accepts one name or an
 * array of them, and each name is either a pipe-delimited string or an object with a data key plus
 * properties that NameProperty applies to the builder. addNameBuilderToBuilder writes the matching
 * object form, and marshalFields and unmarshalFields are inverse escapes, so written data parses
 * back to the same fields. How nulls are treated depends on the static parameter set's
 * allowNullValue flag.
 */
package com.dorrolia.rni.es;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.NameProperty;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.util.NEConstants;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.SpecialPermission;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentParser;

/**
 * Common X-Content utilities for names.
 */
public final class NameXContent {
    /**
     * The parameter set is loaded once when the class loads, so allowNullValue is fixed for all
     * calls to parseName.
     */
    private static final NameScoreFunction.Params PARAM = ParameterProfile.getStaticParameterSet(NameScoreFunction.Params.class);

    private NameXContent() {

    }

    /**
     * Parse a Name(s) from an XContentParser.
     * @param parser the object parser
     * @return a list with the names.
     * @throws IOException thrown on error.
     */
    static List<Name> parse(XContentParser parser) throws IOException {
        List<Name> names = new ArrayList<>();
        // Callers may pass a parser that has not been advanced yet; in that case the first token
        // is read here.
        XContentParser.Token token = parser.currentToken();
        if (token == null) {
            token = parser.nextToken();
        }
        // parseName leaves the parser on the last token of each element, so nextToken moves to the
        // next element or to END_ARRAY. An element that parseName returns as null is still added
        // to the list.
        if (token == XContentParser.Token.START_ARRAY) {
            token = parser.nextToken();
            while (token != XContentParser.Token.END_ARRAY) {
                names.add(parseName(parser));
                token = parser.nextToken();
            }
        } else {
            // For a single name, the list has exactly one entry, which is what callers that take
            // get(0) rely on.
            names.add(parseName(parser));
        }
        return names;
    }

    private static Name parseName(XContentParser parser) throws IOException {
        XContentParser.Token token = parser.currentToken();
        List<String> fields = null;
        // The builder starts with null data, and each property key found in the object updates it
        // in order.
        NameBuilder builder = NameBuilder.data(null);
        if (token == XContentParser.Token.VALUE_STRING) {
            String nameString = parser.text();
            if (nameString == null) {
                throw new IOException("No name value is provided.");
            }
            // A string such as "John|Smith" splits into two fields, which later become fielded
            // data.
            fields = unmarshalFields(nameString);
        } else if (token == XContentParser.Token.START_OBJECT) {
            token = parser.nextToken();
            // An empty object yields END_OBJECT here and is rejected, because a name object needs
            // at least one key.
            if (token != XContentParser.Token.FIELD_NAME) {
                throw new IOException("Failed to parse name(s) due to unexpected: " + token.toString());
            }
            String currentField = parser.currentName();
            token = parser.nextToken();
            while (token != XContentParser.Token.END_OBJECT) {
                if (token == XContentParser.Token.FIELD_NAME) {
                    currentField = parser.currentName();
                } else if (token.isValue()) {
                    if ("data".equals(currentField)) {
                        String nameString = parser.text();
                        fields = unmarshalFields(nameString);
                    } else {
                        // Every key other than data is resolved by its name through NameProperty,
                        // and the value is passed as text.
                        builder = NameProperty.lookupByName(currentField).updateBuilder(builder, parser.text());
                    }
                } else if (token == XContentParser.Token.VALUE_NULL || PARAM.allowNullValue) {
                    // It is ok
                } else {
                    throw new IOException("Illegal content included in name object: " + token.toString());
                }
                token = parser.nextToken();
            }
        } else if (token == XContentParser.Token.VALUE_NULL) {
            // A top-level JSON null gives a null name unless nulls are allowed. If they are
            // allowed, it falls through with no fields and receives the "NULL" data below.
            if (!PARAM.allowNullValue) {
                return null;
            }
        } else {
            throw new IOException("Failed to parse name(s) due to unexpected: " + token.toString());
        }
        // unmarshalFields always returns at least one element, so fields is null only when no data
        // was read at all.
        if (fields == null) {
            if (PARAM.allowNullValue) {
                builder.setData("NULL");
            } else {
                throw new IOException("Name failed to contain a data field.");
            }
        } else if (fields.size() == 1) {
            builder.setData(fields.get(0));
        } else {
            builder.setFieldedData(fields.toArray(new String[0]));
        }
        // The permission check precedes the privileged build. A checked failure from build is
        // rethrown unchecked, wrapped in a RuntimeException.
        final SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        try {
            NameBuilder finalBuilder = builder;
            return AccessController.doPrivileged(
                    (PrivilegedExceptionAction<Name>) finalBuilder::build
            );
        } catch (PrivilegedActionException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Add a name to a builder as XContent.
     * @param builder the builder.
     * @param name the name.
     * @throws IOException on error.
     */
    public static void addNameToBuilder(XContentBuilder builder, Name name) throws IOException {
        addNameBuilderToBuilder(builder, NameBuilder.fromName(name));
    }

    /**
     * Add a name builder to a builder as XContent.
     * @param builder the builder.
     * @param nameBuilder the name builder.
     * @throws IOException on error.
     */
    public static void addNameBuilderToBuilder(XContentBuilder builder, NameBuilder nameBuilder) throws IOException {
        // Data is always written as a single marshalled string, even when it is not fielded, so
        // parseName's unmarshalling reads it back correctly.
        builder.startObject();
        String[] fields = nameBuilder.fieldedData();
        if (fields != null) {
            builder.field("data", marshalFields(fields));
        } else {
            // Plain data is treated as a single field and still escaped, so data "A|B" is written
            // as "A\|B" and parses back as one field, not two.
            builder.field("data", marshalFields(new String[] { nameBuilder.data() }));
        }
        // An explicit language also writes a null hintLanguage, while a hint language is written
        // only when no language is set.
        if (nameBuilder.language() != null) {
            builder.field("language", nameBuilder.language().ISO639_3());
            // Setting a language as a null value means no hint language fallback on guessers
            builder.nullField("hintLanguage");
        } else if (nameBuilder.hintLanguage() != null) {
            builder.field("hintLanguage", nameBuilder.hintLanguage().ISO639_3());
        }
        // script, uid and entityType are written on every call, even when the builder holds null
        // for them.
        builder.field("script", nameBuilder.script());
        builder.field("uid", nameBuilder.uid());
        builder.field("entityType", NEConstants.toString(nameBuilder.entityType()));
        if (nameBuilder.languageOfOrigin() != null) {
            builder.field("languageOfOrigin", nameBuilder.languageOfOrigin().ISO639_3());
        }
        if (nameBuilder.fieldTypes() != null) {
            builder.field("fieldTypes", nameBuilder.fieldTypes());
        }
        builder.endObject();
    }

    /**
     * Each field is prefixed with '|', and any backslash, '{' or '|' inside it is escaped with a
     * backslash; substring(1) then drops the first separator. For example, ["a|b","c"] becomes
     * "a\|b|c". The array needs at least one element, because an empty result has no first
     * character to drop.
     */
    private static String marshalFields(String[] fields) {
        StringBuilder rv = new StringBuilder();
        for (String field : fields) {
            rv.append('|');
            for (char c : field.toCharArray()) {
                switch (c) {
                    case '\\':
                    case '{':
                    case '|':
                        rv.append('\\');
                        break;
                    default:
                }
                rv.append(c);
            }
        }
        return rv.substring(1);
    }

    /**
     * Splits on unescaped '|' and unescapes the three escapable characters. For example, "a\|b|c"
     * gives ["a|b","c"], "a|" gives ["a",""] and "" gives [""], so the result always has at least
     * one element.
     */
    private static List<String> unmarshalFields(String nameString) {
        List<String> fields = new ArrayList<>();
        int len = nameString.length();
        //while most of the time this will be shorter, not by enough to bother to make the annoying
        //additional trip into the codepath.
        StringBuilder unescapedName = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            char c = nameString.charAt(i);
            switch (c) {
                // A backslash must be followed by one of the three escapable characters; a
                // backslash at the end of the string is rejected.
                case '\\':
                    //escaped, forward one more character
                    i++;
                    if (i >= len) {
                        throw new IllegalArgumentException("Badly formatted name string.  Ends with a \\.");
                    }
                    c = nameString.charAt(i);
                    switch (c) {
                        case '\\':
                        case '{':
                        case '|':
                            unescapedName.append(c);
                            break;
                        default:
                            throw new IllegalArgumentException("Badly formatted name string.  Illegal \\ sequence.");
                    }
                    break;
                // A bare '{' is rejected so that a name object sent by mistake as a string is
                // caught rather than stored as data.
                case '{':
                    throw new IllegalArgumentException("To include '{' in a string, you must escape it. Are you sure you did not want a JSON object?");
                case '|':
                    fields.add(unescapedName.toString());
                    unescapedName.setLength(0);
                    break;
                default:
                    unescapedName.append(c);
                    break;
            }
        }
        //finally! add the remaining bits
        fields.add(unescapedName.toString());
        return fields;
    }


}
