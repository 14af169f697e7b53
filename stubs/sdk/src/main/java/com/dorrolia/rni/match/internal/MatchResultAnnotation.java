/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.internal;

/** A score adjustment made by a parameter. */
public class MatchResultAnnotation {
    private final String type;
    private final String parameter;
    private final double oldScore;
    private final double newScore;

    public MatchResultAnnotation(String type, String parameter, double oldScore, double newScore) {
        this.type = type;
        this.parameter = parameter;
        this.oldScore = oldScore;
        this.newScore = newScore;
    }

    public String getType() {
        return type;
    }

    public String getParameter() {
        return parameter;
    }

    public double getOldScore() {
        return oldScore;
    }

    public double getNewScore() {
        return newScore;
    }
}
