/*
 * Stores and reads keyed entries in an Elasticsearch index, using the parent's REST client and its
 * master record (document "1", whose "keys" field lists the keys already loaded). addEntries,
 * deleteEntry, getEntries and getEntry each start with isLoadedFromFile, which reads the master
 * record and, for an unknown key, hands it to the subclass's loadKey; a false result from it
 * becomes an IOException. Callers pass functions that build the query for a document or key, turn
 * a document into a source body, or turn a hit into a result, so one class serves any entry type.
 * Writes refresh the index so an immediate read sees them.
 */
package com.dorrolia.rni.es.endpoints;

import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.es.internal.ThrowingFunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.Scroll;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Subclasses provide loadKey, processSearchHit and the inherited ensureMasterRecordCreated, which
 * the master-record reads rely on.
 */
public abstract class ElasticsearchStopwordsAndOverrideUtils extends ElasticsearchEndpointUtils {
    /**
     * If the document already exists, discovers the docId.
     *
     * @param doc        the document being sought
     * @param index      the index to use
     * @return a string consisting of the elasticsearch docId
     * @throws IOException When cannot get
     */
    protected <T> String getDocId(T doc,
                                     String index,
                                     Function<T, QueryBuilder> queryBuilderFunction)
            throws IOException {
        // Stays null when nothing matches; addEntries reads null as "not stored yet" and indexes a
        // new document instead of updating.
        String result = null;
        SearchRequest request = new SearchRequest()
                .indices(index)
                .source(new SearchSourceBuilder()
                        .query(queryBuilderFunction.apply(doc)));
        SearchResponse response = restClient.search(request,
                RequestOptions.DEFAULT);

        // Only the first hit's id is returned, so when the query matches several stored documents
        // the others are never updated through this path.
        long responses = response.getHits().getTotalHits().value;
        if (responses > 0) {
            SearchHit hit = response.getHits().getHits()[0];
            result = hit.getId();
        }
        return result;
    }

    /**
     * Adds the entries specified to ElasticSearch. Has to accept
     * a list to work with ES Bulk Requests.
     * <p>
     * If the entity already exists in the data store, then it updates the entity.
     *
     * @param docs   the list of entities to be added
     * @param index  The index to use
     * @return whether the add request was successful
     * @throws IOException when the file cannot be loaded
     */
    protected <T extends Document> boolean addEntries(List<T> docs,
                                                      String index,
                                                      Function<T, QueryBuilder> queryBuilderFunction,
                                                      ThrowingFunction<T, XContentBuilder> responseBuilderResponse)
            throws IOException {
        // Only the first document's key is checked, so every document in the list is treated as
        // belonging to that key; an empty list throws IndexOutOfBoundsException from get(0).
        if (!isLoadedFromFile(docs.get(0).getKey(), index)) {
            throw new IOException("Unable to load data from file");
        }

        BulkRequest bulkRequest = new BulkRequest();
        for (T doc : docs) {
            // Each lookup is a separate search run before the bulk request is sent, so two
            // documents in one list that both match an unstored entry each become a new document.
            String docId = getDocId(doc, index, queryBuilderFunction);
            if (docId != null) {
                UpdateRequest request = new UpdateRequest(index, docId)
                        .doc(responseBuilderResponse.apply(doc));
                bulkRequest.add(request);
            } else {
                // No id is given, so Elasticsearch generates one; getDocId later finds it by
                // query.
                IndexRequest request = new IndexRequest(index)
                        .source(responseBuilderResponse.apply(doc));
                bulkRequest.add(request);
            }
        }

        // The index is refreshed even when some items failed; true means every bulk item
        // succeeded.
        BulkResponse bulkResponse = restClient.bulk(bulkRequest, RequestOptions.DEFAULT);
        refreshIndex(index);
        return !bulkResponse.hasFailures();
    }

    /**
     * Removes the entity entry from the entity's list of entries
     *
     * @param docId      the entity's ID
     * @param index  The index to use
     * @param key    the key of the entry
     * @return whether the remove request was successful
     * @throws IOException When cannot remove
     */
    protected boolean deleteEntry(String docId,
                                  String index,
                                  String key)
            throws IOException {
        if (!isLoadedFromFile(key, index)) {
            throw new IOException("Unable to load overrides from file");
        }
        // A null id sends no request and returns false, but the key has still been loaded by the
        // check above.
        if (docId != null) {
            DeleteRequest request = new DeleteRequest(index, docId);
            DeleteResponse deleteResponse = restClient.delete(request, RequestOptions.DEFAULT);
            refreshIndex(index);
            // Any other result, such as "not_found" for an id that is already gone, gives false.
            return deleteResponse.getResult().getLowercase().equals(DELETED);
        }
        return false;
    }

    protected <T> List<T> getEntries(String key, String index, Function<SearchHit, T> entryGeneratorFunction,
                                     Function<String,QueryBuilder> queryBuilder) throws IOException {
        if (!isLoadedFromFile(key, index)) {
            throw new IOException("Unable to load overrides from file");
        }

        List<T> rv = new ArrayList<>();
        List<SearchHit> hits = getAllHits(key, index, queryBuilder);

        for (SearchHit hit : hits) {
            rv.add(entryGeneratorFunction.apply(hit));
        }
        return rv;
    }

    protected <T extends Document> T getEntry(T doc, String index,
                                  Function<SearchHit, T> entryGeneratorFunction,
                                  Function<T,QueryBuilder> queryBuilderFunction) throws IOException {
        if (!isLoadedFromFile(doc.getKey(), index)) {
            throw new IOException("Unable to load data from file");
        }

        // Uses the same per-document query as getDocId, but hands the whole first hit to the
        // generator.
        SearchRequest request = new SearchRequest()
                .indices(index)
                .source(new SearchSourceBuilder()
                        .query(queryBuilderFunction.apply(doc)));
        SearchResponse response = restClient.search(request,
                RequestOptions.DEFAULT);

        long responses = response.getHits().getTotalHits().value;
        SearchHit hit = null;
        if (responses > 0) {
            hit = response.getHits().getHits()[0];
        }
        // With no match the generator receives null, so each entryGeneratorFunction must accept a
        // null hit.
        return entryGeneratorFunction.apply(hit);
    }

    private List<SearchHit> getAllHits(String key,
                                       String index,
                                       Function<String, QueryBuilder> queryBuilder)
            throws IOException {
        List<SearchHit> rv = new ArrayList<>();

        // The scroll keeps the search context open for one minute between batches, and each scroll
        // request renews it.
        Scroll scroll = new Scroll(TimeValue.timeValueMinutes(1L));
        SearchRequest searchRequest = new SearchRequest(index);
        searchRequest.scroll(scroll);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(queryBuilder.apply(key));
        // Number of hits fetched per scroll batch
        searchSourceBuilder.size(500);
        searchRequest.source(searchSourceBuilder);

        SearchResponse searchResponse = restClient.search(searchRequest, RequestOptions.DEFAULT);
        String scrollId = searchResponse.getScrollId();
        SearchHit[] searchHits = searchResponse.getHits().getHits();
        rv.addAll(Arrays.asList(searchHits));
        // The loop stops on the first empty batch; for example, 1200 matches arrive as 500 from
        // the search, then 500 and 200 from scrolls, and a third scroll returns 0 and ends it.
        while (searchHits != null && searchHits.length > 0) {
            SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId);
            scrollRequest.scroll(scroll);
            searchResponse = restClient.scroll(scrollRequest, RequestOptions.DEFAULT);
            // The scroll id is re-read after every batch, so the latest one is used for the next
            // request and for clearing.
            scrollId = searchResponse.getScrollId();
            searchHits = searchResponse.getHits().getHits();
            rv.addAll(Arrays.asList(searchHits));
        }

        // Releasing the context is required to succeed; otherwise an IOException is raised and the
        // hits already gathered are discarded.
        ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
        clearScrollRequest.addScrollId(scrollId);
        ClearScrollResponse clearScrollResponse = restClient.clearScroll(clearScrollRequest,
                RequestOptions.DEFAULT);
        boolean succeeded = clearScrollResponse.isSucceeded();
        if (!succeeded) {
            throw new IOException("Internal error: unable to retrieve all " +
                    "SearchHits for the given key from the given index");
        }
        return rv;
    }

    protected List<TSVFile.Line> getAllEntries(String key, String index,
                                               Function<String, QueryBuilder> queryBuilder) throws IOException {
        // Unlike getEntries, this does not call isLoadedFromFile, so it only returns what is
        // already stored for the key.
        List<TSVFile.Line> rv = new ArrayList<>();
        List<SearchHit> hits = getAllHits(key, index, queryBuilder);

        for (SearchHit hit : hits) {
            // Each hit may add any number of lines, as decided by processSearchHit.
            processSearchHit(hit, rv);
        }
        return rv;
    }

    /**
     * Converts one stored hit into TSV lines and appends them to the given list.
     */
    public abstract void processSearchHit(SearchHit hit, List<TSVFile.Line> lines);

    /**
     * The partial update replaces the whole "keys" array with the given list; an unchanged list
     * yields NOOP, which also counts as success.
     */
    protected boolean updateKeysOnMasterRecord(List<String> keys, String index)
            throws IOException {
        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("keys", keys);
        UpdateRequest request = new UpdateRequest(index, MASTER_RECORD_DOC_ID)
                .doc(jsonMap);
        UpdateResponse response = restClient.update(request, RequestOptions.DEFAULT);
        refreshIndex(index);
        return response.getResult().getLowercase().equals(UPDATED) ||
                response.getResult().getLowercase().equals(NOOP);
    }

    /**
     * Synchronized on this object, so two threads checking the same key here cannot both start
     * loading it.
     */
    protected synchronized boolean isLoadedFromFile(String key, String index) throws IOException {
        // The unchecked cast assumes "keys" holds a list of strings; if the master record has no
        // "keys" field, the contains call throws NullPointerException.
        List<String> keys = (List<String>) getMasterRecordData(index).get("keys");
        if (!keys.contains(key)) {
            // loadKey receives the key list as read from the master record, so it can extend it
            // and save it with updateKeysOnMasterRecord.
            return loadKey(key, keys);
        }
        return true;
    }

    /**
     * The returned value becomes isLoadedFromFile's result, and false makes the calling operation
     * throw an IOException.
     */
    public abstract boolean loadKey(String key, List<String> keys) throws IOException;

}
