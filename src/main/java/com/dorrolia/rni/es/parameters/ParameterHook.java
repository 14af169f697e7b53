/*
 * Supplies dynamic parameter settings from the basis-params index whenever its version changes.
 * updateRestClientConfiguration must run first to set the host and port; until then get returns
 * null. Each get call opens a new client and hands it to the shared utils. It then reads the
 * master record's sequence and, only if that exceeds the last version seen, converts all stored
 * parameters into settings. Null means no change, no index, or an error that was logged.
 */
package com.dorrolia.rni.es.parameters;

import com.dorrolia.names.parameters.internal.ParameterException;
import com.dorrolia.names.parameters.internal.ParameterInstanceSetting;
import com.dorrolia.names.parameters.internal.ParameterUtils;
import com.dorrolia.rosette.RosetteRuntimeException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.function.Supplier;

import org.apache.http.HttpHost;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.settings.Settings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An Elasticsearch hook that queries the basis-params index and returns settings that can
 * be used for dynamic parameters. Acts similar to a <code>config parser</code> and returns a List of Parameters
 * if the version has changed.
 */

public class ParameterHook implements Supplier<Collection<ParameterInstanceSetting>> {

    private static final Logger LOG = LoggerFactory.getLogger(ParameterHook.class);

    /**
     * Static, so all hooks share it; each get call replaces its client with a new one.
     */
    private static final ElasticsearchParameterUtils ES_UTILS = new ElasticsearchParameterUtils();

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int SOCKET_TIMEOUT = 10000;
    /**
     * In Apache HttpClient, 0 means waiting for a pooled connection has no time limit.
     */
    private static final int CONNECTION_REQUEST_TIMEOUT = 0;

    private static final String DEFAULT_HOST = "localhost";
    private static final String HOST_SETTING_NAME = "network.host";

    private static final int DEFAULT_PORT = 9200;
    private static final String PORT_SETTING_NAME = "http.port";

    /**
     * Starts at 0, so a master record whose sequence is still 0 loads nothing until it is
     * incremented.
     */
    private long version;
    private String hostname;
    private Integer port;

    @Override
    public Collection<ParameterInstanceSetting> get() {
        if (hostname == null || port == null) {
            return null;
        }

        // The client is closed after every call, so it is never reused between polls.
        try (RestHighLevelClient client = buildRestHighLevelClient()) {
            ES_UTILS.setRestClient(client);

            Collection<ParameterInstanceSetting> retVal = null;
            if (ES_UTILS.indexExists()) {
                int masterVersion = (Integer) ES_UTILS.getMasterRecordData().get("sequence");
                if (masterVersion > version) {
                    retVal = ParameterUtils.mapToSettings(ParameterIndexUtils.indexListToMap(ES_UTILS.getAllParameters()));
                    // Set only after the settings convert, so a ParameterException leaves version
                    // unchanged and the next call retries.
                    version = masterVersion;
                }
            }
            return retVal;
        } catch (ElasticsearchStatusException | SocketTimeoutException | ConnectException e) {
            // Connection and status failures are treated as no change rather than thrown.
            LOG.debug("Error communicating with the parameter index: " + e);
        } catch (ParameterException e) {
            LOG.warn("Error instantiating dynamic parameters: " + e);
        } catch (IOException e) {
            throw new RosetteRuntimeException("Error communicating with parameter index: " + e);
        }
        return null;
    }

    public void updateRestClientConfiguration(Settings settings) {
        hostname = settings.get(HOST_SETTING_NAME, DEFAULT_HOST);
        if (hostname.contains("/")) {
            // Keeps the part after the first slash, so "a/b" becomes "b".
            hostname = hostname.split("/")[1];
        }
        // A non-numeric port setting makes parseInt throw.
        port = Integer.parseInt(settings.get(PORT_SETTING_NAME, Integer.toString(DEFAULT_PORT)));
    }

    private RestHighLevelClient buildRestHighLevelClient() {
        final RestClientBuilder builder = RestClient.builder(new HttpHost(hostname, port, ES_UTILS.getScheme()));

        if (ES_UTILS.getSslContext() != null) {
            builder.setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder.setSSLContext(ES_UTILS.getSslContext()));
        }

        builder.setRequestConfigCallback(requestConfigBuilder -> requestConfigBuilder
                .setConnectTimeout(CONNECT_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT));

        return new RestHighLevelClient(builder);
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        // Unboxes port, so calling this before updateRestClientConfiguration throws
        // NullPointerException.
        return port;
    }
}
