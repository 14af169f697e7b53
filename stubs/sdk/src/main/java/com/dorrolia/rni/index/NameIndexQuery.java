/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index;

import com.dorrolia.rni.match.Name;

/** A request for the candidates of one name. */
public class NameIndexQuery {
    /** Share of the true top hits it is acceptable to miss; 1.0 rescores the whole window. */
    public static final double DEFAULT_THINGS_TO_CHECK_ALLOWANCE = 1.0;
    /** Share of the best first-pass score below which hits are not rescored; 0 rescores all. */
    public static final double DEFAULT_SCORE_TO_CHECK_RESTRICTION = 0.0;

    private final Name name;
    private boolean testEntityType = true;

    public NameIndexQuery(Name queryName) {
        this.name = queryName;
    }

    public Name getName() {
        return name;
    }

    public void setTestEntityType(boolean test) {
        this.testEntityType = test;
    }

    public boolean isTestEntityType() {
        return testEntityType;
    }
}
