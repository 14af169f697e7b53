/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.index.internal;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/** Lists the terms of a {@link QuerySpec}. */
public final class ExtractTermsQueryVisitor {
    private ExtractTermsQueryVisitor() {
    }

    public static Set<TermSpec> extractAllowanceTermSet(QuerySpec spec) {
        return new LinkedHashSet<>(spec.getTerms());
    }

    /** A term of one key field. */
    public static class TermSpec {
        private final IndexFields field;
        private final String value;

        public TermSpec(IndexFields field, String value) {
            this.field = field;
            this.value = value;
        }

        public IndexFields getField() {
            return field;
        }

        public String getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof TermSpec && field == ((TermSpec) o).field && value.equals(((TermSpec) o).value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(field, value);
        }
    }
}
