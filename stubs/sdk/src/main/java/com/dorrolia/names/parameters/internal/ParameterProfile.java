/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.names.parameters.internal;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.util.Pathnames;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The parameter registry. The parameters and their defaults are those of {@code rni/etc/parameters.properties}
 * under the BT root ({@code name=value}, or {@code profile.name=value} for a profile's own value); a parameter's
 * type is the type of its default.
 */
public final class ParameterProfile {
    static final String ANY = "any";
    static final String PARAMETERS_FILE = "rni/etc/parameters.properties";

    private static volatile Map<String, String> defaults;
    private static volatile List<ParameterInstanceSetting> fileSettings;
    private static final Map<Class<?>, StaticParameterSet> STATIC_SETS = new ConcurrentHashMap<>();

    private ParameterProfile() {
    }

    /** The default (profile "any") values, by parameter name. */
    static Map<String, String> defaults() {
        if (defaults == null) {
            load();
        }
        return defaults;
    }

    private static synchronized void load() {
        if (defaults != null) {
            return;
        }
        String root = new Pathnames().getBTRootDirectory();
        Properties props = new Properties();
        if (root != null) {
            Path file = Paths.get(root, PARAMETERS_FILE);
            IOException failure = AccessController.doPrivileged((PrivilegedAction<IOException>) () -> {
                try (InputStream in = Files.newInputStream(file)) {
                    props.load(in);
                    return null;
                } catch (IOException e) {
                    return e;
                }
            });
            if (failure != null) {
                throw new IllegalStateException("Cannot read parameters file " + file, failure);
            }
        }
        Map<String, String> values = new LinkedHashMap<>();
        List<ParameterInstanceSetting> profiled = new ArrayList<>();
        for (String key : props.stringPropertyNames()) {
            int dot = key.indexOf('.');
            String value = props.getProperty(key).trim();
            if (dot < 0) {
                values.put(key, value);
            } else {
                profiled.add(new ParameterInstanceSetting(null, key.substring(0, dot), key.substring(dot + 1), value));
            }
        }
        fileSettings = profiled;
        if (root != null) {
            defaults = values;
        }
    }

    /** @return the value of a number parameter in a universe */
    public static double doubleValue(ParameterUniverse universe, String name) {
        String value = defaults().get(name);
        if (value == null) {
            throw new IllegalStateException("Parameter " + name + " is missing from " + PARAMETERS_FILE);
        }
        return Double.parseDouble(value);
    }

    static String staticValue(String name) {
        return defaults().get(name);
    }

    @SuppressWarnings("unchecked")
    public static <T extends StaticParameterSet> T getStaticParameterSet(Class<T> cls) {
        return (T) STATIC_SETS.computeIfAbsent(cls, c -> AccessController.doPrivileged((PrivilegedAction<T>) () -> {
            try {
                T set = cls.getDeclaredConstructor().newInstance();
                set.setUp();
                return set;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot instantiate parameter set " + cls.getName(), e);
            }
        }));
    }

    /** All settings in force: every default (profile "any") and the profiles' own values of the parameters file. */
    public static List<ParameterInstanceSetting> getAllSettings(boolean includeDefaults, boolean dynamicOnly) {
        List<ParameterInstanceSetting> all = new ArrayList<>();
        for (Map.Entry<String, String> e : defaults().entrySet()) {
            all.add(new ParameterInstanceSetting(null, ANY, e.getKey(), e.getValue()));
        }
        all.addAll(fileSettings);
        return all;
    }

    public static ParameterUniverse allocateSettingUniverse(Collection<ParameterInstanceSetting> settings) {
        throw new UnsupportedOperationException("Parameter universes are not in this SDK stand-in yet");
    }

    public static void freeSettingUniverse(ParameterUniverse universe) {
        throw new UnsupportedOperationException("Parameter universes are not in this SDK stand-in yet");
    }

    public static void setConfigHook(Supplier<Collection<ParameterInstanceSetting>> hook) {
        throw new UnsupportedOperationException("Parameter universes are not in this SDK stand-in yet");
    }
}
