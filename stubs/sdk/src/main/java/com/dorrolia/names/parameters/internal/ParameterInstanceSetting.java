/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.names.parameters.internal;

import java.util.Objects;

/** One setting: {@code [universe/]profile.parameter = value}. A null universe is the dynamic/default one. */
public final class ParameterInstanceSetting {
    final String universe;
    final String profile;
    final String parameter;
    final String value;

    ParameterInstanceSetting(String universe, String profile, String parameter, String value) {
        this.universe = universe;
        this.profile = profile;
        this.parameter = parameter;
        this.value = value;
    }

    String key() {
        return (universe == null ? "" : universe + "/") + profile + "." + parameter;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ParameterInstanceSetting && key().equals(((ParameterInstanceSetting) o).key())
                && value.equals(((ParameterInstanceSetting) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key(), value);
    }

    @Override
    public String toString() {
        return key() + "=" + value;
    }
}
