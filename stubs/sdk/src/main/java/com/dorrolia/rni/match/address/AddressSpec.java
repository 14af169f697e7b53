/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.address;

import com.dorrolia.rni.match.internal.LengthPrefixed;
import com.dorrolia.rni.match.internal.Matchable;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/** An address: a value for some of the {@link AddressField}s. */
public class AddressSpec implements Matchable {
    private final Map<AddressField, String> fields;
    private final String uid;

    AddressSpec(Map<AddressField, String> fields, String uid) {
        this.fields = fields.isEmpty() ? new EnumMap<>(AddressField.class) : new EnumMap<>(fields);
        this.uid = uid;
    }

    public String get(AddressField field) {
        return fields.get(field);
    }

    public String getHouse() {
        return get(AddressField.HOUSE);
    }

    public String getHouseNumber() {
        return get(AddressField.HOUSE_NUMBER);
    }

    public String getRoad() {
        return get(AddressField.ROAD);
    }

    public String getUnit() {
        return get(AddressField.UNIT);
    }

    public String getLevel() {
        return get(AddressField.LEVEL);
    }

    public String getStaircase() {
        return get(AddressField.STAIRCASE);
    }

    public String getEntrance() {
        return get(AddressField.ENTRANCE);
    }

    public String getSuburb() {
        return get(AddressField.SUBURB);
    }

    public String getCityDistrict() {
        return get(AddressField.CITY_DISTRICT);
    }

    public String getCity() {
        return get(AddressField.CITY);
    }

    public String getIsland() {
        return get(AddressField.ISLAND);
    }

    public String getStateDistrict() {
        return get(AddressField.STATE_DISTRICT);
    }

    public String getState() {
        return get(AddressField.STATE);
    }

    public String getCountryRegion() {
        return get(AddressField.COUNTRY_REGION);
    }

    public String getCountry() {
        return get(AddressField.COUNTRY);
    }

    public String getWorldRegion() {
        return get(AddressField.WORLD_REGION);
    }

    public String getPostCode() {
        return get(AddressField.POST_CODE);
    }

    public String getPoBox() {
        return get(AddressField.PO_BOX);
    }

    public String getUID() {
        return uid;
    }

    public byte[] serialize() {
        return LengthPrefixed.write(out -> {
            out.writeInt(fields.size());
            for (Map.Entry<AddressField, String> e : fields.entrySet()) {
                out.writeInt(e.getKey().ordinal());
                out.writeUTF(e.getValue());
            }
            LengthPrefixed.writeString(out, uid);
        });
    }

    public static AddressSpec deserialize(byte[] bytes) {
        return deserialize(bytes, 0);
    }

    public static AddressSpec deserialize(byte[] bytes, int offset) {
        return LengthPrefixed.read(bytes, offset, in -> {
            AddressSpecBuilder b = new AddressSpecBuilder();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                b.put(AddressField.values()[in.readInt()], in.readUTF());
            }
            return b.uid(LengthPrefixed.readString(in)).build();
        });
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AddressSpec && fields.equals(((AddressSpec) o).fields)
                && Objects.equals(uid, ((AddressSpec) o).uid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fields, uid);
    }

    @Override
    public String toString() {
        return String.join(", ", fields.values());
    }
}
