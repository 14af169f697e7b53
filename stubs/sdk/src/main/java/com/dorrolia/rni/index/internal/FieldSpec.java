/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index.internal;

/** One derived key value of a name or an address, for one key field. */
public class FieldSpec {
    private final IndexFields field;
    private final byte[] binaryValue;
    private final String stringValue;

    public FieldSpec(IndexFields field, byte[] binaryValue) {
        this.field = field;
        this.binaryValue = binaryValue;
        this.stringValue = null;
    }

    public FieldSpec(IndexFields field, String stringValue) {
        this.field = field;
        this.binaryValue = null;
        this.stringValue = stringValue;
    }

    public IndexFields getField() {
        return field;
    }

    public boolean isBinary() {
        return binaryValue != null;
    }

    public byte[] getBinaryValue() {
        return binaryValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
