/*
 * Base class for the integration suites. Each suite gets one data node, started with the RNI
 * plugin and real Netty HTTP, and drives it through the REST client with JSON strings. The helpers
 * parse the responses into maps and pull out hit ids and scores. From a @BeforeClass, a suite can
 * start its node on a private copy of the BT root with one parameter rewritten. onStoredDocument
 * reaches past HTTP into the node's shard and hands a Lucene reader and doc id to the scoring
 * code.
 */
package com.dorrolia.rni.es;

import com.dorrolia.rni.es.plugin.RNIPlugin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.common.xcontent.LoggingDeprecationHandler;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.json.JsonXContent;
import org.elasticsearch.index.engine.Engine;
import org.elasticsearch.index.mapper.Uid;
import org.elasticsearch.indices.IndicesService;
import org.elasticsearch.painless.standin.PainlessStandinPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.test.ESIntegTestCase;
import org.elasticsearch.transport.Netty4Plugin;
import org.junit.AfterClass;

/**
 * A node with the RNI plugin, reached over HTTP as a user reaches an installed node.
 */
@ESIntegTestCase.ClusterScope(scope = ESIntegTestCase.Scope.SUITE, numDataNodes = 1, numClientNodes = 0,
        supportsDedicatedMasters = false)
public abstract class RNIIntegTestCase extends ESIntegTestCase {

    /** Starts the suite's node on a copy of the BT root whose parameters file sets a parameter ("name=value"). */
    protected static void useParameter(String setting) throws IOException {
        // The copy goes into a fresh temporary directory, so Files.copy never meets an existing
        // file.
        Path btRoot = createTempDir();
        Path source = Paths.get("target", "bt_root");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk lists a directory before its contents, so each directory is created
            // before files are copied into it; the walked root itself relativizes to the empty
            // path and maps onto btRoot.
            files.forEach(f -> copy(f, btRoot.resolve(source.relativize(f).toString())));
        }
        Path parameters = btRoot.resolve("rni/etc/parameters.properties");
        // The name keeps the '=', so "allowNullValue=true" gives "allowNullValue=", and the regex
        // replaces only the lines that start with that key. A key absent from the file leaves the
        // file unchanged.
        String name = setting.substring(0, setting.indexOf('=') + 1);
        Files.write(parameters, new String(Files.readAllBytes(parameters), "UTF-8")
                .replaceAll("(?m)^" + name + ".*$", setting).getBytes("UTF-8"));
        // The property must be set before the suite's node starts, which is why callers use
        // @BeforeClass.
        System.setProperty("bt.rni.root", btRoot.toString());
    }

    @AfterClass
    public static void restoreBtRoot() {
        // Cleared after each suite, so that a later suite in the same JVM does not start on this
        // copy.
        System.clearProperty("bt.rni.root");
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

    @Override
    protected Collection<Class<? extends Plugin>> nodePlugins() {
        // Netty4Plugin provides the real HTTP transport the REST client talks to.
        return Arrays.asList(RNIPlugin.class, Netty4Plugin.class, PainlessStandinPlugin.class);
    }

    @Override
    protected boolean addMockHttpTransport() {
        // False, so that the node keeps the Netty HTTP transport instead of a mock one.
        return false;
    }

    protected Response call(String method, String path, String body) throws IOException {
        Request request = new Request(method, path);
        // A null body sends the request without an entity, as the refresh and GET calls do.
        if (body != null) {
            request.setJsonEntity(body);
        }
        // An error status comes back as a ResponseException, which failure and answer rely on.
        return getRestClient().performRequest(request);
    }

    /** Indexes documents (JSON sources) with ids 1, 2, ... and refreshes. */
    protected void indexDocs(String index, String... sources) throws IOException {
        for (int i = 0; i < sources.length; i++) {
            // Ids are 1-based, so the first source becomes document "1".
            call("PUT", "/" + index + "/_doc/" + (i + 1), sources[i]);
        }
        // Without the refresh, the new documents would not yet be visible to searches.
        call("POST", "/" + index + "/_refresh", null);
    }

    /** @return the ids of the hits of a search, in order */
    @SuppressWarnings("unchecked")
    protected List<String> ids(Map<String, Object> searchResponse) {
        List<Map<String, Object>> hits = (List<Map<String, Object>>) ((Map<String, Object>) searchResponse.get("hits")).get("hits");
        return hits.stream().map(h -> (String) h.get("_id")).collect(Collectors.toList());
    }

    /** @return the scores of the hits of a search, by id */
    @SuppressWarnings("unchecked")
    protected Map<String, Double> scores(Map<String, Object> searchResponse) {
        List<Map<String, Object>> hits = (List<Map<String, Object>>) ((Map<String, Object>) searchResponse.get("hits")).get("hits");
        // Collectors.toMap throws on a repeated id.
        return hits.stream().collect(Collectors.toMap(h -> (String) h.get("_id"), h -> ((Number) h.get("_score")).doubleValue()));
    }

    /** @return what a function of the index reader and the Lucene doc id of a document gives (one shard) */
    protected <T> T onStoredDocument(String index, String id, BiFunction<IndexReader, Integer, T> function)
            throws IOException {
        IndicesService indices = internalCluster().getDataNodeInstance(IndicesService.class);
        // Only shard 0 is searched, so the index must have one shard. The searcher is closed on
        // return, so the function must not keep the reader.
        try (Engine.Searcher searcher = indices.indexServiceSafe(resolveIndex(index)).getShard(0).acquireSearcher("test")) {
            // _id is stored in encoded form, hence Uid.encodeId. If no document has the id,
            // scoreDocs is empty and indexing into it throws.
            int doc = searcher.search(new TermQuery(new Term("_id", Uid.encodeId(id))), 1).scoreDocs[0].doc;
            return function.apply(searcher.getIndexReader(), doc);
        }
    }

    /** @return the status of a request that fails */
    protected int failure(String method, String path, String body) throws IOException {
        // expectThrows fails the test if the request succeeds.
        ResponseException e = expectThrows(ResponseException.class, () -> call(method, path, body));
        return e.getResponse().getStatusLine().getStatusCode();
    }

    /** @return the JSON object a request answers, whatever its status */
    protected Map<String, Object> answer(String method, String path, String body) throws IOException {
        Response response;
        try {
            response = call(method, path, body);
        } catch (ResponseException e) {
            // An error response still carries a JSON body, which is read the same way as a
            // success.
            response = e.getResponse();
        }
        // The true flag keeps the keys in the order of the response.
        return XContentHelper.convertToMap(JsonXContent.jsonXContent, response.getEntity().getContent(), true);
    }

    /** @return the JSON array a GET answers */
    protected List<Object> jsonList(String method, String path) throws IOException {
        try (XContentParser parser = JsonXContent.jsonXContent.createParser(NamedXContentRegistry.EMPTY,
                LoggingDeprecationHandler.INSTANCE, call(method, path, null).getEntity().getContent())) {
            return parser.list();
        }
    }

    protected Map<String, Object> json(String method, String path, String body) throws IOException {
        Response response = call(method, path, body);
        return XContentHelper.convertToMap(JsonXContent.jsonXContent, response.getEntity().getContent(), true);
    }
}
