/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index;

import java.util.Arrays;
import java.util.Objects;

/** How often a query term occurs in the index. */
public class TermStat {
    private final String fieldName;
    private final byte[] term;
    private final int totalTermFreq;

    public TermStat(String fieldName, byte[] term, int totalTermFreq) {
        this.fieldName = fieldName;
        this.term = term;
        this.totalTermFreq = totalTermFreq;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getTotalTermFreq() {
        return totalTermFreq;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TermStat && fieldName.equals(((TermStat) o).fieldName)
                && Arrays.equals(term, ((TermStat) o).term) && totalTermFreq == ((TermStat) o).totalTermFreq;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldName, Arrays.hashCode(term), totalTermFreq);
    }
}
