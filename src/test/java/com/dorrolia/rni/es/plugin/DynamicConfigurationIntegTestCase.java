package com.dorrolia.rni.es.plugin;

import com.dorrolia.rni.es.RNIIntegTestCase;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import com.carrotsearch.randomizedtesting.ThreadFilter;
import com.carrotsearch.randomizedtesting.annotations.ThreadLeakFilters;

import org.elasticsearch.common.settings.Settings;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * A node whose BT root has the dynamic configuration endpoints enabled, and whose parameter hook reaches its HTTP
 * port.
 */
@ThreadLeakFilters(filters = DynamicConfigurationIntegTestCase.ParameterHookThread.class)
public abstract class DynamicConfigurationIntegTestCase extends RNIIntegTestCase {

    /** The thread that polls the parameter hook lives as long as the JVM. */
    public static class ParameterHookThread implements ThreadFilter {
        @Override
        public boolean reject(Thread t) {
            return t.getName().equals("rni-parameter-hook");
        }
    }

    private static final int HTTP_PORT = freePort();

    @BeforeClass
    public static void enableDynamicConfigurationEndpoints() throws IOException {
        Path btRoot = createTempDir();
        Path source = Paths.get("target", "bt_root");
        try (Stream<Path> files = Files.walk(source)) {
            files.forEach(f -> copy(f, btRoot.resolve(source.relativize(f).toString())));
        }
        Path parameters = btRoot.resolve("rni/etc/parameters.properties");
        Files.write(parameters, new String(Files.readAllBytes(parameters), "UTF-8")
                .replace("enableDynamicConfigurationEndpoints=false", "enableDynamicConfigurationEndpoints=true").getBytes("UTF-8"));
        System.setProperty("bt.rni.root", btRoot.toString());
    }

    @AfterClass
    public static void restoreBtRoot() {
        System.clearProperty("bt.rni.root");
    }

    @Override
    protected Settings nodeSettings(int nodeOrdinal, Settings otherSettings) {
        return Settings.builder().put(super.nodeSettings(nodeOrdinal, otherSettings))
                .put("network.host", "127.0.0.1").put("http.port", HTTP_PORT).build();
    }

    private static void copy(Path from, Path to) {
        try {
            if (Files.isDirectory(from)) {
                Files.createDirectories(to);
            } else {
                Files.copy(from, to);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
