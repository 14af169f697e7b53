/*
 * Immutable holder for the two values of a pairwise match, plus either a parameter map or a
 * parameter universe. PairwiseMatchXContent creates it only after checking for exactly two values,
 * and it sets at most one of the map and the universe.
 */
package com.dorrolia.rni.es;

import com.dorrolia.names.parameters.ParameterUniverse;

import java.util.Map;

public class PairwiseMatchQuery<T> {
    private final T data1;
    private final T data2;
    private final Map<String, String> parameterMap;
    
    private final ParameterUniverse parameterUniverse;
    
    /**
     * The constructor is package-private, so instances come from the parser in this package.
     */
    PairwiseMatchQuery(T data1,
                       T data2,
                       Map<String, String> parameterMap,
                       ParameterUniverse parameterUniverse) {
        this.data1 = data1;
        this.data2 = data2;
        this.parameterMap = parameterMap;
        this.parameterUniverse = parameterUniverse;
    }

    public T getData1() {
        return data1;
    }

    public T getData2() {
        return data2;
    }

    public Map<String, String> getParameterMap() {
        return parameterMap;
    }

    public ParameterUniverse getParameterUniverse() {
        return parameterUniverse;
    }
}
