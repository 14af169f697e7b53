/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index;

import com.dorrolia.rni.match.address.AddressSpec;

/** A request for the candidates of one address. */
public class AddressIndexQuery {
    private final AddressSpec address;

    public AddressIndexQuery() {
        this(null);
    }

    public AddressIndexQuery(AddressSpec address) {
        this.address = address;
    }

    public AddressSpec getAddress() {
        return address;
    }
}
