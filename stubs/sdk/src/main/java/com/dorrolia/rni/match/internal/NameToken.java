/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.internal;

/** A token of a name: its normalized text, its original text and span, and the field it came from. */
public final class NameToken {
    final String text;
    final String original;
    final int start;
    final int end;
    final String field;

    NameToken(String text, String original, int start, int end, String field) {
        this.text = text;
        this.original = original;
        this.start = start;
        this.end = end;
        this.field = field;
    }

    public String getText() {
        return text;
    }

    boolean isInitial() {
        return text.length() == 1;
    }
}
