/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index.internal;

/** One derived key value of a date, for one key field. */
public class DateFieldSpec {
    private final IndexFields field;
    private final byte[] binaryValue;
    private final int intValue;

    public DateFieldSpec(IndexFields field, byte[] binaryValue) {
        this.field = field;
        this.binaryValue = binaryValue;
        this.intValue = 0;
    }

    public DateFieldSpec(IndexFields field, int intValue) {
        this.field = field;
        this.binaryValue = null;
        this.intValue = intValue;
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

    public int getIntValue() {
        return intValue;
    }
}
