/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match;

/** Two aligned spans, one of each name, and why they match. */
public class SpanMatch {
    private final Span leftSpan;
    private final Span rightSpan;
    private final String reason;

    public SpanMatch(Span leftSpan, Span rightSpan, String reason) {
        this.leftSpan = leftSpan;
        this.rightSpan = rightSpan;
        this.reason = reason;
    }

    public Span getLeftSpan() {
        return leftSpan;
    }

    public Span getRightSpan() {
        return rightSpan;
    }

    public String getReason() {
        return reason;
    }
}
