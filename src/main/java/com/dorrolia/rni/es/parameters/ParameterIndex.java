package com.dorrolia.rni.es.parameters;

/**
 * One parameter setting as it is kept in the parameters index: the profile (<code>universe/profile</code>),
 * the parameter name and its value.
 */
public class ParameterIndex {
    private String parameterProfile;
    private String parameterName;
    private String parameterValue;

    /**
     * An empty setting, to be filled through the setters.
     */
    public ParameterIndex() {
    }

    /**
     * A setting without a value yet.
     *
     * @param parameterName the parameter name
     * @param parameterProfile the profile, <code>universe/profile</code>
     */
    public ParameterIndex(String parameterName, String parameterProfile) {
        this.parameterName = parameterName;
        this.parameterProfile = parameterProfile;
    }

    public String getParameterProfile() {
        return parameterProfile;
    }

    public void setParameterProfile(String parameterProfile) {
        this.parameterProfile = parameterProfile;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public String getParameterValue() {
        return parameterValue;
    }

    public void setParameterValue(String parameterValue) {
        this.parameterValue = parameterValue;
    }
}
