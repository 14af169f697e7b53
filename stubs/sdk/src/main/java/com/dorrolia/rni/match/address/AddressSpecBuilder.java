/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.address;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Builds an {@link AddressSpec}. */
public class AddressSpecBuilder {
    final Map<AddressField, String> fields = new EnumMap<>(AddressField.class);
    String uid;

    public AddressSpecBuilder() {
    }

    private static final Pattern NUMBER_AND_ROAD = Pattern.compile("(\\d+[A-Za-z]?)\\s+(.+)");
    private static final Pattern ENDS_WITH_POSTCODE = Pattern.compile("(.*?)\\s*(\\d{4,6}(?:-\\d{4})?)");
    private static final Pattern ENDS_WITH_STATE = Pattern.compile("(.*?)\\s*\\b([A-Z]{2})");

    /**
     * Splits a free-text address, such as "600 Main St, Boston, MA 02110", into its fields: the parts between
     * commas are, from the first, the house number and road, then city and suburb; the last part may end with a
     * postcode and a two-letter state before it.
     */
    public static AddressSpecBuilder parse(String unfieldedAddress) {
        AddressSpecBuilder b = new AddressSpecBuilder();
        List<String> parts = new ArrayList<>();
        for (String part : unfieldedAddress.split(",")) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        if (parts.isEmpty()) {
            return b;
        }
        Matcher m = NUMBER_AND_ROAD.matcher(parts.get(0));
        if (m.matches()) {
            b.houseNumber(m.group(1)).road(m.group(2));
        } else {
            b.road(parts.get(0));
        }
        if (parts.size() > 1) {
            String last = parts.get(parts.size() - 1);
            if ((m = ENDS_WITH_POSTCODE.matcher(last)).matches()) {
                b.postCode(m.group(2));
                last = m.group(1);
            }
            if ((m = ENDS_WITH_STATE.matcher(last)).matches()) {
                b.state(m.group(2));
                last = m.group(1);
            }
            List<String> places = new ArrayList<>(parts.subList(1, parts.size() - 1));
            if (!last.isEmpty()) {
                places.add(last);
            }
            if (!places.isEmpty()) {
                b.city(places.get(places.size() - 1));
            }
            if (places.size() > 1) {
                b.suburb(places.get(places.size() - 2));
            }
        }
        return b;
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
