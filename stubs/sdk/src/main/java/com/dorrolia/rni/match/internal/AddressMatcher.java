/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rni.match.UnsupportedDomainPairException;
import com.dorrolia.rni.match.address.AddressField;
import com.dorrolia.rni.match.address.AddressSpec;
import com.dorrolia.util.NEConstants;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Address matching: every field that both addresses have is matched as a name (token by token), and the field
 * scores are weighed, the key fields (house number, road, city, postcode) more than the others.
 */
public final class AddressMatcher {
    private static final Set<AddressField> KEY_FIELDS =
            EnumSet.of(AddressField.HOUSE_NUMBER, AddressField.ROAD, AddressField.CITY, AddressField.POST_CODE);
    private static final double OTHER_FIELD_WEIGHT = 0.5;

    private AddressMatcher() {
    }

    public static AddressMatchResult match(AddressSpec a, AddressSpec b, ParameterUniverse universe) {
        double keyWeight = ParameterProfile.doubleValue(universe, "addressKeyFieldWeight");
        List<AddressFieldPairResult> pairs = new ArrayList<>();
        double sum = 0;
        double weights = 0;
        for (AddressField field : AddressField.values()) {
            String left = a.get(field);
            String right = b.get(field);
            if (left == null || right == null) {
                continue;
            }
            MatchResult result = matchField(left, right, universe);
            double weight = KEY_FIELDS.contains(field) ? keyWeight : OTHER_FIELD_WEIGHT;
            sum += weight * result.getScore();
            weights += weight;
            pairs.add(new AddressFieldPairResult(field.getName(), field.getName(), result));
        }
        return new AddressMatchResult(weights == 0 ? 0.0 : sum / weights, new ArrayList<>(), pairs);
    }

    private static MatchResult matchField(String left, String right, ParameterUniverse universe) {
        Name l = NameBuilder.data(left).entityType(NEConstants.LOCATION).build();
        Name r = NameBuilder.data(right).entityType(NEConstants.LOCATION).build();
        try {
            return NameMatcher.match(l, NameMatcher.tokens(l), r, universe);
        } catch (UnsupportedDomainPairException e) {
            throw new IllegalStateException(e);
        }
    }
}
