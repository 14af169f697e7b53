/*
 * Data types a pairwise match can compare. PairwiseMatchXContent switches on them to decide how
 * each value is read. RNI_NAME, RNI_ADDRESS, BOOLEAN and GEO_POINT fall into none of the category
 * sets below.
 */
package com.dorrolia.rni.es;

import java.util.EnumSet;
import java.util.Set;

/**
 * Supported data types for pair wise match.
 */
public enum PairwiseMatchType {
    RNI_NAME,
    RNI_DATE,
    RNI_ADDRESS,
    DATE,
    KEYWORD,
    TEXT,
    STRING,
    INTEGER,
    LONG,
    SHORT,
    DOUBLE,
    FLOAT,
    BOOLEAN,
    GEO_POINT
    ;

    private static final Set<PairwiseMatchType> IS_STRING = EnumSet.of(KEYWORD, TEXT, STRING);
    private static final Set<PairwiseMatchType> IS_NUMBER = EnumSet.of(INTEGER, LONG, SHORT, DOUBLE, FLOAT);
    /**
     * RNI_DATE and DATE both count as dates.
     */
    private static final Set<PairwiseMatchType> IS_DATE = EnumSet.of(RNI_DATE, DATE);

    public boolean isString() {
        return IS_STRING.contains(this);
    }

    public boolean isNumber() {
        return IS_NUMBER.contains(this);
    }

    public boolean isDate() {
        return IS_DATE.contains(this);
    }
}
