/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index;

import com.dorrolia.rni.index.internal.FieldSpec;
import com.dorrolia.rni.index.internal.IndexFields;
import com.dorrolia.rni.index.internal.QuerySpec;
import com.dorrolia.rni.match.address.AddressField;
import com.dorrolia.rni.match.address.AddressSpec;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The index keys of addresses: the stored address and the normalized tokens of its fields. */
public final class StandardAddressIndex {
    private StandardAddressIndex() {
    }

    /** @return a query for the addresses that share a token with the query address */
    public static QuerySpec buildQuerySpec(AddressIndexQuery query) {
        QuerySpec spec = new QuerySpec();
        if (query.getAddress() != null) {
            for (String token : tokens(query.getAddress())) {
                spec.add(IndexFields.ADDR_TOKEN, token);
            }
        }
        return spec;
    }

    public static List<FieldSpec> deriveFieldsForAddress(AddressSpec address) {
        List<FieldSpec> fields = new ArrayList<>();
        fields.add(new FieldSpec(IndexFields.ADDR_STORE, address.serialize()));
        fields.add(new FieldSpec(IndexFields.ADDR_TOKEN, String.join(" ", tokens(address))));
        return fields;
    }

    private static Set<String> tokens(AddressSpec address) {
        Set<String> tokens = new LinkedHashSet<>();
        for (AddressField field : AddressField.values()) {
            String value = address.get(field);
            if (value != null) {
                for (String t : NameStringNormalizer.tokenizeNoEmpties(NameStringNormalizer.normalize(value, null, null, 0))) {
                    tokens.add(t);
                }
            }
        }
        return tokens;
    }
}
