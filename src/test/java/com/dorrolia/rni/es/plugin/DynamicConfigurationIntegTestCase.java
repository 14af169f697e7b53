package com.dorrolia.rni.es.plugin;

import com.dorrolia.rni.es.RNIIntegTestCase;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;

import com.carrotsearch.randomizedtesting.ThreadFilter;
import com.carrotsearch.randomizedtesting.annotations.ThreadLeakFilters;

import org.elasticsearch.common.settings.Settings;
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
            // Matched by the name of the parameter hook thread.
            return t.getName().equals("rni-parameter-hook");
        }
    }

    /**
     * Chosen once when the class loads, so the port is known before the node starts and is fixed
     * for the whole suite.
     */
    private static final int HTTP_PORT = freePort();

    @BeforeClass
    public static void enableDynamicConfigurationEndpoints() throws IOException {
        // Runs before the suite's node starts, so the node reads the enabled endpoints.
        useParameter("enableDynamicConfigurationEndpoints=true");
    }

    @Override
    protected Settings nodeSettings(int nodeOrdinal, Settings otherSettings) {
        return Settings.builder().put(super.nodeSettings(nodeOrdinal, otherSettings))
                .put("network.host", "127.0.0.1").put("http.port", HTTP_PORT).build();
    }

    private static int freePort() {
        // Port 0 asks the system for a free port. Closing the socket releases it for the node.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
