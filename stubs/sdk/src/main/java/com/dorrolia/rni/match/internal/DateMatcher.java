/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.match.date.DateSpec;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Date matching: year, month and day are compared where both dates have them (the year by its distance, month and
 * day by equality) and weighed; a day and month that match only when swapped count with the swap penalty factor.
 */
public final class DateMatcher {
    private static final double YEAR_WEIGHT = 2;
    private static final double MONTH_WEIGHT = 1;
    private static final double DAY_WEIGHT = 1;

    private DateMatcher() {
    }

    public static DateMatchResult match(DateSpec a, DateSpec b, ParameterUniverse universe) {
        Map<String, Double> components = new LinkedHashMap<>();
        double straight = score(a, b, a.getMonth(), a.getDay(), components);
        double swapFactor = ParameterProfile.doubleValue(universe, "dateSwapPenaltyFactor");
        double finalBias = ParameterProfile.doubleValue(universe, "dateFinalBias");
        double preSwap = straight;
        double factor = 1.0;
        if (straight < 1.0 && a.isMonthSpecified() && a.isDaySpecified() && a.getMonth() != a.getDay()) {
            Map<String, Double> swappedComponents = new LinkedHashMap<>();
            double swapped = score(a, b, a.getDay(), a.getMonth(), swappedComponents);
            if (swapped * swapFactor > straight) {
                preSwap = swapped;
                factor = swapFactor;
                components = swappedComponents;
                components.put("swapped", 1.0);
            }
        }
        double preFinalBias = preSwap * factor;
        double score = preFinalBias > 0 ? Math.max(0.0, Math.min(1.0, preFinalBias + finalBias)) : 0.0;
        return new DateMatchResult(score, preSwap, factor, preFinalBias, finalBias, components);
    }

    private static double score(DateSpec a, DateSpec b, int aMonth, int aDay, Map<String, Double> components) {
        double sum = 0;
        double weights = 0;
        if (a.isYearSpecified() && b.isYearSpecified()) {
            double year = Math.pow(0.5, Math.abs(a.getYear() - b.getYear()));
            components.put("year", year);
            sum += YEAR_WEIGHT * year;
            weights += YEAR_WEIGHT;
        }
        if (a.isMonthSpecified() && b.isMonthSpecified()) {
            double month = aMonth == b.getMonth() ? 1.0 : 0.0;
            components.put("month", month);
            sum += MONTH_WEIGHT * month;
            weights += MONTH_WEIGHT;
        }
        if (a.isDaySpecified() && b.isDaySpecified()) {
            double day = aDay == b.getDay() ? 1.0 : 0.0;
            components.put("day", day);
            sum += DAY_WEIGHT * day;
            weights += DAY_WEIGHT;
        }
        return weights == 0 ? 0.0 : sum / weights;
    }
}
