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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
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
    private static final Map<String, Map<String, String>> ALLOCATED = new ConcurrentHashMap<>();
    private static final AtomicInteger ALLOCATIONS = new AtomicInteger();
    private static volatile Map<String, Map<String, String>> dynamic = new HashMap<>();
    private static HookPoller poller;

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

    /**
     * @return the value of a number parameter in a universe: the universe's own value for profile "any", else the
     *     default
     */
    public static double doubleValue(ParameterUniverse universe, String name) {
        String value = null;
        if (universe != null && universe.getName() != null) {
            Map<String, String> overlay = ALLOCATED.get(universe.getName());
            if (overlay == null) {
                overlay = dynamic.get(universe.getName());
            }
            if (overlay != null) {
                value = overlay.get(ANY + "." + name);
            }
        }
        if (value == null) {
            value = defaults().get(name);
        }
        if (value == null) {
            throw new IllegalStateException("Parameter " + name + " is missing from " + PARAMETERS_FILE);
        }
        return Double.parseDouble(value);
    }

    /** @return the configured value of a parameter, or null */
    public static String staticValue(String name) {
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

    /** @return a temporary universe: the defaults overlaid with these settings, until it is freed */
    public static ParameterUniverse allocateSettingUniverse(Collection<ParameterInstanceSetting> settings) {
        String name = "~settings-" + ALLOCATIONS.incrementAndGet();
        Map<String, String> overlay = new HashMap<>();
        for (ParameterInstanceSetting setting : settings) {
            overlay.put(setting.profile + "." + setting.parameter, setting.value);
        }
        ALLOCATED.put(name, overlay);
        return new ParameterUniverse(name);
    }

    public static void freeSettingUniverse(ParameterUniverse universe) {
        if (universe.getName() != null) {
            ALLOCATED.remove(universe.getName());
        }
    }

    /**
     * Registers the source of the dynamic settings ({@code universe/profile.parameter}). It is polled in the
     * background, and as soon as a universe or a scorer is looked up; when it answers settings, they replace the
     * dynamic ones.
     */
    public static synchronized void setConfigHook(Supplier<Collection<ParameterInstanceSetting>> hook) {
        if (poller != null) {
            poller.stop();
        }
        HookPoller newPoller = new HookPoller(hook);
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            Thread thread = new Thread(newPoller, "rni-parameter-hook");
            thread.setDaemon(true);
            thread.start();
            return null;
        });
        poller = newPoller;
    }

    /** Wakes the config hook poller: a universe or a scorer is being looked up. */
    public static void lookedUp() {
        HookPoller p = poller;
        if (p != null) {
            p.wake();
        }
    }

    static void replaceDynamicSettings(Collection<ParameterInstanceSetting> settings) {
        Map<String, Map<String, String>> byUniverse = new HashMap<>();
        for (ParameterInstanceSetting setting : settings) {
            if (setting.universe != null) {
                byUniverse.computeIfAbsent(setting.universe, u -> new HashMap<>())
                        .put(setting.profile + "." + setting.parameter, setting.value);
            }
        }
        dynamic = byUniverse;
    }

    /** Polls the config hook now and then, and when woken. */
    private static final class HookPoller implements Runnable {
        private static final long INTERVAL_MILLIS = 500;
        private final Supplier<Collection<ParameterInstanceSetting>> hook;
        private volatile boolean running = true;
        private boolean woken;

        HookPoller(Supplier<Collection<ParameterInstanceSetting>> hook) {
            this.hook = hook;
        }

        synchronized void wake() {
            woken = true;
            notifyAll();
        }

        synchronized void stop() {
            running = false;
            notifyAll();
        }

        @Override
        public void run() {
            while (running) {
                try {
                    Collection<ParameterInstanceSetting> settings = hook.get();
                    if (settings != null) {
                        replaceDynamicSettings(settings);
                    }
                } catch (RuntimeException e) {
                    // the source is unreachable for now: keep the settings there are and try again
                }
                synchronized (this) {
                    if (!woken && running) {
                        try {
                            wait(INTERVAL_MILLIS);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    woken = false;
                }
            }
        }
    }
}
