/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.match.address.AddressSpec;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.internal.AddressMatchResult;
import com.dorrolia.rni.match.internal.AddressMatcher;
import com.dorrolia.rni.match.internal.DateMatchResult;
import com.dorrolia.rni.match.internal.DateMatcher;
import com.dorrolia.rni.match.internal.NameMatcher;
import com.dorrolia.rni.match.internal.NameToken;

import java.util.List;

/** The matcher for names, dates and addresses, with the parameters of one universe. */
public class MatchScorer {
    private final ParameterUniverse universe;

    public MatchScorer(ParameterUniverse universe) {
        this.universe = universe;
        ParameterProfile.lookedUp();
    }

    public void close() {
    }

    public CachedScorer createCachedScorer(Name query, boolean a, boolean b) throws NameMatchingException {
        return new CachedScorer(this, query.obtainCompletedName());
    }

    public MatchResult getResult(Name a, Name b, boolean details) throws NameMatchingException {
        return getResult(a, b, universe, details);
    }

    public MatchResult getResult(Name a, Name b, ParameterUniverse universe, boolean details)
            throws NameMatchingException {
        Name left = a.obtainCompletedName();
        return NameMatcher.match(left, NameMatcher.tokens(left), b.obtainCompletedName(), universe);
    }

    public AddressMatchResult getResult(AddressSpec a, AddressSpec b) {
        return getResult(a, b, universe, false);
    }

    public AddressMatchResult getResult(AddressSpec a, AddressSpec b, boolean details) {
        return getResult(a, b, universe, details);
    }

    public AddressMatchResult getResult(AddressSpec a, AddressSpec b, ParameterUniverse universe, boolean details) {
        return AddressMatcher.match(a, b, universe);
    }

    public DateMatchResult getResult(DateSpec a, DateSpec b) {
        return getResult(a, b, universe, false);
    }

    public DateMatchResult getResult(DateSpec a, DateSpec b, boolean details) {
        return getResult(a, b, universe, details);
    }

    public DateMatchResult getResult(DateSpec a, DateSpec b, ParameterUniverse universe, boolean details) {
        return DateMatcher.match(a, b, universe);
    }

    /** A scorer bound to one query name. */
    public static class CachedScorer {
        private final MatchScorer scorer;
        private final Name query;
        private final List<NameToken> queryTokens;

        CachedScorer(MatchScorer scorer, Name query) {
            this.scorer = scorer;
            this.query = query;
            this.queryTokens = NameMatcher.tokens(query);
        }

        public MatchResult getResult(Name indexedName) throws NameMatchingException {
            return NameMatcher.match(query, queryTokens, indexedName.obtainCompletedName(), scorer.universe);
        }
    }
}
