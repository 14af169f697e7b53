package com.dorrolia.rni.es.endpoints;

import com.dorrolia.rosette.RosetteRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.CreateIndexResponse;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.CheckedRunnable;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.AbstractRunnable;
import org.elasticsearch.common.xcontent.LoggingDeprecationHandler;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base-class containing utilities used by other classes
 */
public abstract class ElasticsearchEndpointUtils {
    protected static final String UPDATED = "updated";
    protected static final String NOOP = "noop";
    protected static final String DELETED = "deleted";

    /**
     * Each index keeps one master record under this id, holding a "sequence" counter and a "keys"
     * list.
     */
    protected static final String MASTER_RECORD_DOC_ID = "1";

    private static final Logger LOG = LoggerFactory.getLogger(ElasticsearchEndpointUtils.class);

    private static final String CERTIFICATE_PROPERTY = "bt.ssl.certificate";

    protected RestHighLevelClient restClient;

    protected String scheme = "http";

    protected SSLContext sslContext;

    /**
     * SSL is set up only when the bt.ssl.certificate property names a CA certificate file. Without
     * it, scheme stays "http" and sslContext stays null. A bad path or certificate fails
     * construction with RosetteRuntimeException.
     */
    protected ElasticsearchEndpointUtils() {
        // configure SSL if certificate is given
        String certPath = System.getProperty(CERTIFICATE_PROPERTY);
        if (certPath != null) {
            try {
                // Load the CA certificate
                Path caCertificatePath = Paths.get(certPath);
                CertificateFactory factory =
                        CertificateFactory.getInstance("X.509");
                Certificate trustedCa;
                try (InputStream is = Files.newInputStream(caCertificatePath)) {
                    trustedCa = factory.generateCertificate(is);
                }
                // Create a trust store for ssl containing the CA certificate
                KeyStore trustStore = KeyStore.getInstance("pkcs12");
                // Loading with null creates an empty store. setCertificateEntry throws on a store
                // that was never loaded.
                trustStore.load(null, null);
                trustStore.setCertificateEntry(
                        "ca", trustedCa);
                // The trust store holds only the given CA. A null TrustStrategy leaves certificate
                // checks to the default trust manager over that store.
                SSLContextBuilder sslContextBuilder = SSLContexts.custom()
                        .loadTrustMaterial(trustStore, null);
                sslContext = sslContextBuilder.build();
                // https is chosen only once a context exists, so scheme and sslContext always
                // agree.
                scheme = "https";
            } catch (Exception e) {
                LOG.error("Unable to construct SSL context with the provided certificate");
                throw new RosetteRuntimeException(e);
            }
        }
    }

    /**
     * Causes the index to refresh so that requests made immediately after adding or deleting something succeed.
     *
     * @param index the index to refresh
     * @throws IOException When cannot refresh
     */
    protected void refreshIndex(String index) throws IOException {
        RefreshRequest request = new RefreshRequest(index);
        restClient.indices().refresh(request, RequestOptions.DEFAULT);
    }

    /**
     * Is there such a document?
     *
     * @param docId the docID to check for existence
     * @param index The index to check in
     * @return whether the docID exists in the index
     * @throws IOException When cannot check
     */
    protected boolean isExistingDoc(String docId, String index)
            throws IOException {
        GetRequest getRequest = new GetRequest(
                index,
                docId);
        return restClient.exists(getRequest, RequestOptions.DEFAULT);
    }

    /**
     * Is there such an index?
     *
     * @param index the index name
     * @return is there such an index already?
     * @throws IOException When cannot check
     */
    protected boolean isExistingIndex(String index) throws IOException {
        GetIndexRequest getRequest = new GetIndexRequest(
                index);
        return restClient.indices().exists(getRequest, RequestOptions.DEFAULT);
    }

    /**
     * Set the rest client to one that's been provided
     *
     * @param client the rest client to use
     */
    public void setRestClient(RestHighLevelClient client) {
        restClient = client;
    }

    /**
     * Set up a rest client
     *
     * @param request the restrequest used to initiate the endpoint
     */
    public void setRestClient(RestRequest request) {
        // Calls go back to the node that received the request, at the address it arrived on, or to
        // localhost:9200 if that is unknown. Connect and socket timeouts are 10 s each. A
        // connection request timeout of 0 waits without limit for a pooled connection.
        RestClientBuilder builder;
        if (request.getHttpChannel().getLocalAddress() != null) {
            InetSocketAddress address =
                    request.getHttpChannel().getLocalAddress();
            String esHost = address.getHostName();
            int esPort = address.getPort();
            builder = RestClient.builder(new HttpHost(esHost, esPort, scheme));
        } else {
            builder =
                    RestClient.builder(new HttpHost("localhost", 9200, scheme));
        }

        // Add timeout details to the builder
        builder.setRequestConfigCallback(
                requestConfigBuilder -> requestConfigBuilder.setConnectTimeout(
                        10000).setSocketTimeout(10000)
                        .setConnectionRequestTimeout(0));

        // The client uses the custom context only when a certificate was configured.
        if (sslContext != null) {
            builder.setHttpClientConfigCallback(
                    httpClientBuilder -> httpClientBuilder.setSSLContext(
                            sslContext));
        }
        // Replaces any client set earlier.
        restClient = new RestHighLevelClient(builder);
    }

    /**
     * Runs an endpoint's work on the generic thread pool. The work calls this node over HTTP and waits for the
     * answer; on the network thread that received the request, it could wait for itself until the call times out.
     *
     * @param client the node client of the request
     * @param channel the channel to answer on, with the error if the work fails
     * @param work the endpoint's work
     */
    public static void runOffNetworkThread(NodeClient client, RestChannel channel, CheckedRunnable<Exception> work) {
        client.threadPool().generic().execute(new AbstractRunnable() {
            @Override
            protected void doRun() throws Exception {
                // Any exception from the work goes to onFailure. On success the work must send its
                // own response, as nothing is sent here.
                work.run();
            }

            @Override
            public void onFailure(Exception e) {
                // If even the error response cannot be sent, the failure is only logged and the
                // caller gets no answer.
                try {
                    channel.sendResponse(new BytesRestResponse(channel, e));
                } catch (IOException inner) {
                    LOG.warn("Failed to send the error response", inner);
                }
            }
        });
    }

    /**
     * Requires one of the setRestClient methods to have run first.
     */
    public void closeRestHighLevelClient() throws IOException {
        restClient.close();
    }

    /**
     * If the master record has not yet been created, creates it for the endpoint
     *
     * @throws IOException When cannot create
     */
    public abstract void ensureMasterRecordCreated() throws IOException;

    /**
     * Call the elasticsearch REST interface to increment the version on the
     * master record.
     *
     * @param index The index to use
     * @return whether the update request was successful
     * @throws IOException When cannot get the master record
     */
    protected boolean incrementVersionOnMasterRecord(String index)
            throws IOException {
        // The update below fails on a missing document, so the master record must exist first.
        ensureMasterRecordCreated();
        Map<String, Object> parameters = Collections.singletonMap("count", 1);
        UpdateRequest request = new UpdateRequest(index, MASTER_RECORD_DOC_ID);
        // The increment runs in a script on the server, so the current value is never read here.
        // With count 1, a sequence of 7 becomes 8.
        Script inline = new Script(ScriptType.INLINE,
                "painless", "ctx._source.sequence += params.count",
                parameters);
        request.script(inline);
        UpdateResponse response = restClient.update(request,
                RequestOptions.DEFAULT);
        // A noop result also counts as success.
        return response.getResult().getLowercase().equals(UPDATED) ||
                response.getResult().getLowercase().equals(NOOP);
    }

    /**
     * Retrieve the master record data
     *
     * @param index The index to use
     * @return The master record data's map
     * @throws IOException When cannot get the master record
     */
    protected Map<String, Object> getMasterRecordData(String index)
            throws IOException {
        ensureMasterRecordCreated();
        GetRequest request = new GetRequest(index, MASTER_RECORD_DOC_ID);
        // Only "sequence" and "keys" are returned from the source.
        String[] includes = new String[]{"sequence", "keys"};
        String[] excludes = Strings.EMPTY_ARRAY;
        FetchSourceContext fetchSourceContext =
                new FetchSourceContext(true, includes, excludes);
        request.fetchSourceContext(fetchSourceContext);

        GetResponse response = restClient.get(request, RequestOptions.DEFAULT);
        // A master record still missing after ensureMasterRecordCreated is reported as an
        // IOException.
        if (response.isExists()) {
            return response.getSourceAsMap();
        }
        throw new IOException("Unable to retrieve master record");
    }

    /**
     * Method to create the index with the correct settings and mapping
     *
     * @param index   the index to be created
     * @param mapping the mapping to be used as JSON
     * @return whether the index already existed, or if it was created successfully.
     */
    protected synchronized boolean createIndex(String index, String mapping) {
        boolean result = false;
        try {
            if (!isExistingIndex(index)) {
                // The mapping string is parsed and copied into a builder, so malformed JSON fails
                // here and the method returns false.
                XContentParser parser = XContentFactory.xContent(XContentType.JSON)
                        .createParser(NamedXContentRegistry.EMPTY,
                                LoggingDeprecationHandler.INSTANCE, mapping);
                XContentBuilder builder = XContentFactory.jsonBuilder().copyCurrentStructure(parser);
                parser.close();
                CreateIndexRequest request = new CreateIndexRequest(index);
                // Two primary shards. auto_expand_replicas "1-all" keeps at least one replica,
                // growing up to one per other node.
                request.settings(Settings.builder()
                        .put("index.number_of_shards", 2)
                        .put("index.auto_expand_replicas", "1-all"))
                        .mapping(builder);

                CreateIndexResponse createIndexResponse = restClient.indices().
                        create(request, RequestOptions.DEFAULT);
                // An unacknowledged create returns false and skips the refresh.
                if (createIndexResponse.isAcknowledged()) {
                    refreshIndex(index);
                    result = true;
                }
            } else {
                result = true;
            }
        } catch (Exception e) {
            // Every error, including IOException, is only logged at debug level and turned into
            // false.
            LOG.debug(String.format("Error creating index %s", index), e);
            result = false;
        }
        return result;
    }

    public String getScheme() {
        return scheme;
    }

    public SSLContext getSslContext() {
        return sslContext;
    }
}
