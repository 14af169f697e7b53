/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.names.parameters.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Conversion between {@code [universe/]profile.parameter -> value} maps and settings. */
public final class ParameterUtils {
    private ParameterUtils() {
    }

    /**
     * Parses and validates settings.
     *
     * @throws ParameterException for an unknown parameter or a value of the wrong type
     */
    public static List<ParameterInstanceSetting> mapToSettings(Map<String, String> settings) throws ParameterException {
        List<ParameterInstanceSetting> result = new ArrayList<>();
        for (Map.Entry<String, String> e : settings.entrySet()) {
            String key = e.getKey();
            String universe = null;
            int slash = key.indexOf('/');
            if (slash >= 0) {
                universe = key.substring(0, slash);
                key = key.substring(slash + 1);
            }
            int dot = key.indexOf('.');
            String profile = dot < 0 ? ParameterProfile.ANY : key.substring(0, dot);
            String parameter = key.substring(dot + 1);
            String def = ParameterProfile.defaults().get(parameter);
            if (def == null) {
                throw new ParameterException("Unknown parameter: " + parameter);
            }
            String value = e.getValue() == null ? null : e.getValue().trim();
            if (value == null || !sameType(def, value)) {
                throw new ParameterException("Invalid value for parameter " + parameter + ": " + e.getValue());
            }
            result.add(new ParameterInstanceSetting(universe, profile, parameter, value));
        }
        return result;
    }

    public static Map<String, String> settingsToMap(Collection<ParameterInstanceSetting> settings) {
        Map<String, String> map = new TreeMap<>();
        for (ParameterInstanceSetting s : settings) {
            map.put(s.key(), s.value);
        }
        return map;
    }

    private static boolean sameType(String def, String value) {
        if (def.equalsIgnoreCase("true") || def.equalsIgnoreCase("false")) {
            return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
        }
        if (def.matches("[-+]?\\d+")) {
            return value.matches("[-+]?\\d+");
        }
        if (def.matches("[-+]?\\d*\\.\\d+([eE][-+]?\\d+)?")) {
            try {
                Double.parseDouble(value);
                return true;
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        return true;
    }
}
