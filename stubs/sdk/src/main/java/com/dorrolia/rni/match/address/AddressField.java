/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.address;

/** The fields of an address, keyed as in a JSON address object. */
public enum AddressField {
    HOUSE("house"),
    HOUSE_NUMBER("houseNumber"),
    ROAD("road"),
    UNIT("unit"),
    LEVEL("level"),
    STAIRCASE("staircase"),
    ENTRANCE("entrance"),
    SUBURB("suburb"),
    CITY_DISTRICT("cityDistrict"),
    CITY("city"),
    ISLAND("island"),
    STATE_DISTRICT("stateDistrict"),
    STATE("state"),
    COUNTRY_REGION("countryRegion"),
    COUNTRY("country"),
    WORLD_REGION("worldRegion"),
    POST_CODE("postCode"),
    PO_BOX("poBox");

    /** The fields that are indexed and compared. */
    public static final AddressField[] BASIC_FIELDS = values();

    private final String name;

    AddressField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** @return the field of a JSON key, or null for an unknown key */
    public static AddressField lookup(String name) {
        for (AddressField f : values()) {
            if (f.name.equals(name)) {
                return f;
            }
        }
        return null;
    }
}
