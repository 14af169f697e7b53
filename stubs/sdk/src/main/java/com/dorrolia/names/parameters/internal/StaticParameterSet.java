/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.names.parameters.internal;

/** A set of static parameters, filled once from the configured values by {@link ParameterProfile}. */
public abstract class StaticParameterSet {
    protected StaticParameterSet() {
    }

    protected abstract void setUp();

    protected boolean getBoolean(String name) {
        return Boolean.parseBoolean(ParameterProfile.staticValue(name));
    }

    protected String getString(String name) {
        return ParameterProfile.staticValue(name);
    }
}
