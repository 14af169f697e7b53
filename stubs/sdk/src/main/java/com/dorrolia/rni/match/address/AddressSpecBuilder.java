/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.address;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/** Builds an {@link AddressSpec}. */
public class AddressSpecBuilder {
    final Map<AddressField, String> fields = new EnumMap<>(AddressField.class);
    String uid;

    public AddressSpecBuilder() {
    }

    /** Splits a free-text address into its fields. */
    public static AddressSpecBuilder parse(String unfieldedAddress) {
        throw new UnsupportedOperationException("Address parsing is not in this SDK stand-in yet");
    }

    public AddressSpecBuilder put(String fieldName, String value) {
        AddressField field = AddressField.lookup(fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Invalid field name: " + fieldName);
        }
        return put(field, value);
    }

    public AddressSpecBuilder put(AddressField field, String value) {
        if (value == null) {
            fields.remove(field);
        } else {
            fields.put(field, value);
        }
        return this;
    }

    public AddressSpecBuilder house(String v) {
        return put(AddressField.HOUSE, v);
    }

    public AddressSpecBuilder houseNumber(String v) {
        return put(AddressField.HOUSE_NUMBER, v);
    }

    public AddressSpecBuilder road(String v) {
        return put(AddressField.ROAD, v);
    }

    public AddressSpecBuilder unit(String v) {
        return put(AddressField.UNIT, v);
    }

    public AddressSpecBuilder level(String v) {
        return put(AddressField.LEVEL, v);
    }

    public AddressSpecBuilder staircase(String v) {
        return put(AddressField.STAIRCASE, v);
    }

    public AddressSpecBuilder entrance(String v) {
        return put(AddressField.ENTRANCE, v);
    }

    public AddressSpecBuilder suburb(String v) {
        return put(AddressField.SUBURB, v);
    }

    public AddressSpecBuilder cityDistrict(String v) {
        return put(AddressField.CITY_DISTRICT, v);
    }

    public AddressSpecBuilder city(String v) {
        return put(AddressField.CITY, v);
    }

    public AddressSpecBuilder island(String v) {
        return put(AddressField.ISLAND, v);
    }

    public AddressSpecBuilder stateDistrict(String v) {
        return put(AddressField.STATE_DISTRICT, v);
    }

    public AddressSpecBuilder state(String v) {
        return put(AddressField.STATE, v);
    }

    public AddressSpecBuilder countryRegion(String v) {
        return put(AddressField.COUNTRY_REGION, v);
    }

    public AddressSpecBuilder country(String v) {
        return put(AddressField.COUNTRY, v);
    }

    public AddressSpecBuilder worldRegion(String v) {
        return put(AddressField.WORLD_REGION, v);
    }

    public AddressSpecBuilder postCode(String v) {
        return put(AddressField.POST_CODE, v);
    }

    public AddressSpecBuilder poBox(String v) {
        return put(AddressField.PO_BOX, v);
    }

    public AddressSpecBuilder uid(String v) {
        this.uid = v;
        return this;
    }

    public AddressSpec build() {
        return new AddressSpec(fields, uid);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AddressSpecBuilder && fields.equals(((AddressSpecBuilder) o).fields)
                && Objects.equals(uid, ((AddressSpecBuilder) o).uid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fields, uid);
    }
}
