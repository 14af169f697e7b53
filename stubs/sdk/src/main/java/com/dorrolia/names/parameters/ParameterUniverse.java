/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.names.parameters;

import com.dorrolia.names.parameters.internal.ParameterProfile;

import java.util.Objects;

/** A named set of matching parameters; STANDARD (no name) is the configured defaults. */
public class ParameterUniverse {
    public static final ParameterUniverse STANDARD = new ParameterUniverse(null);

    private final String name;

    public ParameterUniverse(String name) {
        this.name = name;
        ParameterProfile.lookedUp();
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ParameterUniverse && Objects.equals(name, ((ParameterUniverse) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name == null ? "(standard)" : name;
    }
}
