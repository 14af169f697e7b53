/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index;

import com.dorrolia.rni.index.internal.FieldSpec;
import com.dorrolia.rni.index.internal.QuerySpec;
import com.dorrolia.rni.match.address.AddressSpec;

import java.util.List;

/** The index keys of addresses. */
public final class StandardAddressIndex {
    private StandardAddressIndex() {
    }

    public static QuerySpec buildQuerySpec(AddressIndexQuery query) {
        throw new UnsupportedOperationException("Address keys are not in this SDK stand-in yet");
    }

    public static List<FieldSpec> deriveFieldsForAddress(AddressSpec address) {
        throw new UnsupportedOperationException("Address keys are not in this SDK stand-in yet");
    }
}
