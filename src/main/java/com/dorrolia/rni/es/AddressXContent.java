package com.dorrolia.rni.es;

import com.dorrolia.rni.match.address.AddressField;
import com.dorrolia.rni.match.address.AddressSpec;
import com.dorrolia.rni.match.address.AddressSpecBuilder;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentParser;

/**
 * Build an {@link AddressSpec} from parsed XContent.
 */
public final class AddressXContent {

    private AddressXContent() {
    }


    /**
     * Parse XContent to build one or more {@link AddressSpec}s.
     *
     * @param parser the content parser
     * @throws IOException if the build fails
     * @return the built addresses
     */
    static List<AddressSpec> parse(XContentParser parser) throws IOException {
        List<AddressSpec> addresses = new ArrayList<>();

        // A new parser has no current token yet, while a parser handed over from document parsing
        // is already on the value.
        XContentParser.Token token = parser.currentToken();
        if (token == null) {
            token = parser.nextToken();
        }
        if (token == XContentParser.Token.START_ARRAY) {
            token = parser.nextToken();
            while (token != XContentParser.Token.END_ARRAY) {
                // Each element is parsed from its first token and leaves the parser on its last
                // token, so nextToken moves to the next element or the END_ARRAY; an empty array
                // yields an empty list.
                addresses.add(parseAddressSpec(parser));
                token = parser.nextToken();
            }
        } else {
            addresses.add(parseAddressSpec(parser));
        }

        return addresses;
    }

    /**
     * Parse the XContent to build an {@link AddressSpec}.
     *
     * <p/>
     *
     * Expects an Address-shaped object or an unfielded address string
     *
     * @param parser The content parser
     * @throws IOException if the build fails
     * @return the built address
     */
    private static AddressSpec parseAddressSpec(XContentParser parser) throws IOException {
        XContentParser.Token token;
        AddressSpecBuilder builder = new AddressSpecBuilder();

        token = parser.currentToken();
        if (token == null) {
            token = parser.nextToken();
        }
        if (token == XContentParser.Token.START_OBJECT) {
            token = parser.nextToken();
            // The first entry of an object must be a field name, so an empty object is rejected.
            if (token != XContentParser.Token.FIELD_NAME) {
                throw new IOException("Failed to parse address(es) due to unexpected: " + token.toString());
            }
            String currentField = parser.currentName();
            // Unknown address field names fail with IllegalArgumentException, not IOException.
            if (AddressField.lookup(currentField) == null) {
                throw new IllegalArgumentException("Invalid field name: " + currentField);
            }
            while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
                if (token == XContentParser.Token.FIELD_NAME) {
                    currentField = parser.currentName();
                    if (AddressField.lookup(currentField) == null) {
                        throw new IllegalArgumentException("Invalid field name: " + currentField);
                    }
                } else if (token.isValue()) {
                    // Any scalar value is stored as its text; a later value for the same field
                    // name is passed to the builder again.
                    builder = builder.put(currentField, parser.text());
                } else if (token == XContentParser.Token.VALUE_NULL) {
                    // ignore this field
                } else {
                    // Nested objects or arrays inside an address object are not accepted.
                    throw new IOException("Illegal content included in name object: " + token.toString());
                }
            }
        } else if (token == XContentParser.Token.VALUE_STRING) {
            try {
                // An unfielded string is split into address fields by the library parser.
                builder = AccessController.doPrivileged((PrivilegedExceptionAction<AddressSpecBuilder>) () ->
                        AddressSpecBuilder.parse(parser.text()));
            } catch (PrivilegedActionException e) {
                throw new RuntimeException("Error parsing unfielded address", e);
            }
        } else {
            throw new IOException("Failed to parse address(es) due to unexpected: " + token.toString());
        }
        return builder.build();
    }

    /**
     * Add the given address to the provided {@link XContentBuilder}
     * @param builder The builder to which the address should be added.
     * @param address The address to be added.
     * @return the builder with the address added.
     * @throws IOException thrown if the builder can't parse the address
     */
    public static XContentBuilder addAddressToBuilder(XContentBuilder builder,
                                                      AddressSpec address) throws IOException {
        // Writes the object form with one entry per field that is set; unset fields are left out.
        builder.startObject();
        for (AddressField af : AddressField.values()) {
            if (address.get(af) != null) {
                builder.field(af.getName(), address.get(af));
            }
        }
        builder.endObject();

        return builder;
    }

}
