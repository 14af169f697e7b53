package com.dorrolia.rni.es.stopwords;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.es.endpoints.ElasticsearchStopwordsAndOverrideUtils;
import com.dorrolia.rni.es.overrides.ElasticsearchTokenOverrideUtils;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.Pathnames;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.common.Strings;
import org.elasticsearch.search.SearchHit;

public final class ElasticsearchStopwordsUtils extends ElasticsearchStopwordsAndOverrideUtils {
    /**
     * Every field is a keyword, so stopwords, languages and keys match exactly, with no analysis.
     */
    private static final String BASIS_STOPWORDS_MAPPING = "{\n"
            +
            "\"properties\": {\n"
            +
            "\"lang\": {\n"
            +
            "\"type\": \"keyword\"\n"
            +
            "},\n"
            +
            "\"entity_type\": {\n"
            +
            "\"type\": \"keyword\"\n"
            +
            "},\n"
            +
            "\"stopword\": {\n"
            +
            "\"type\": \"keyword\"\n"
            +
            "},\n"
            +
            "\"stopword_type\": {\n"
            +
            "\"type\": \"keyword\"\n"
            +
            "},\n"
            +
            "\"key\": {\n"
            +
            "\"type\": \"keyword\"\n"
            +
            "}\n"
            +
            "}\n"
            +
            "}";

    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);
    private static final String BASIS_STOPWORDS_INDEX = "basis-stopwords";
    /**
     * The stopword data files are resolved from the "stopPatternsPath" parameter under the root
     * directory.
     */
    private static DataFileConfiguration cfg = DataFileConfiguration.getConfiguration(
        new Pathnames().getBTRootDirectory(), PARAM.stopwordsPath);

    /**
     * Once set, ensureMasterRecordCreated returns without a cluster round trip. It is only set
     * after this instance created the record itself.
     */
    private static volatile boolean masterRecordCreated = false;

    /**
     * Stopwords parameters available for tuning.
     */
    public static class Params extends StaticParameterSet {

        private String stopwordsPath;

        protected void setUp() {
            this.stopwordsPath = getString("stopPatternsPath");
        }
    }

    /**
     * Create a stopwords index.
     *
     * @return true/false if call was successful.
     */
    public synchronized boolean createStopwordsIndex() {
        return createIndex(BASIS_STOPWORDS_INDEX, BASIS_STOPWORDS_MAPPING);
    }

    @Override
    public void ensureMasterRecordCreated() throws IOException {
        // Quick return if the master record is already known to exist
        if (masterRecordCreated) {
            return;
        }

        // Acquire lock if the db needs to be checked
        synchronized (ElasticsearchTokenOverrideUtils.class) {
            // Double check in case another thread took the lock before us and
            // created the record
            if (masterRecordCreated) {
                return;
            }
            // Any failure, including from the existence check, surfaces as an IOException carrying
            // only the message.
            try {
                // If master record doesn't exist, then create it.
                if (!isExistingDoc(MASTER_RECORD_DOC_ID, BASIS_STOPWORDS_INDEX)) {
                    // A new master record starts at sequence 0 with no loaded keys.
                    IndexRequest indexRequest = new IndexRequest(BASIS_STOPWORDS_INDEX).source("sequence", 0, "keys",
                        Strings.EMPTY_ARRAY);
                    indexRequest.id(MASTER_RECORD_DOC_ID);
                    IndexResponse response = restClient.index(indexRequest, RequestOptions.DEFAULT);
                    if (response.getResult() == DocWriteResponse.Result.CREATED) {
                        // Refresh so that searches that follow can see the master record right
                        // away.
                        refreshIndex(BASIS_STOPWORDS_INDEX);
                        masterRecordCreated = true;
                    }
                }
            } catch (Exception e) {
                throw new IOException("Unable to create master record: " + e.getMessage());
            }
        }
    }

    /**
     * Get a list of all stopwords.
     *
     * @param key the profile key.
     * @return List<TSVFile.Line>
     */
    public List<TSVFile.Line> getAllStopwords(String key) throws IOException {
        return getAllEntries(key, BASIS_STOPWORDS_INDEX, StopwordsDocUtils::buildQueryToSearchStopwords);
    }

    /**
     * Get a list of stopwords matching a specific key.
     *
     * @param key the profile key.
     * @return List<StopwordsDoc>
     */
    public List<StopwordsDoc> getStopwords(String key) throws IOException {
        return getEntries(key, BASIS_STOPWORDS_INDEX, StopwordsDocUtils::mapToStopwordsDoc,
            StopwordsDocUtils::buildQueryToSearchStopwords);
    }

    /**
     * Delete a stopword from an index.
     *
     * @param stopwords the stopword to delete.
     * @return true/false if delete was successful.
     */
    public boolean deleteStopword(final StopwordsDoc stopwords) throws IOException {
        return deleteEntry(getStopwordsDocId(stopwords), BASIS_STOPWORDS_INDEX, stopwords.getKey());
    }

    /**
     * Get stopword master record data.
     *
     * @return Map<String, Object> of stopword master record data.
     */
    public Map<String, Object> getMasterRecordData() throws IOException {
        return getMasterRecordData(BASIS_STOPWORDS_INDEX);
    }

    /**
     * Update keys data on Master Record.
     *
     * @param keys the loaded keys.
     * @return true/false if update was successful.
     */
    private boolean updateKeysOnMasterRecord(final List<String> keys) throws IOException {
        return updateKeysOnMasterRecord(keys, BASIS_STOPWORDS_INDEX);
    }

    /**
     * Update master record to indicate that the version needs to be incremented.
     *
     * @return true/false if was able to update version on master record.
     */
    public boolean incrementVersionOnMasterRecord() throws IOException {
        return incrementVersionOnMasterRecord(BASIS_STOPWORDS_INDEX);
    }

    /**
     * Loads the data file for one key into the index and records the key as loaded. The passed
     * list is modified in place and then written to the master record.
     */
    @Override
    public boolean loadKey(String key, List<String> keys) throws IOException {
        // A key that is already loaded is not read again.
        if (keys.contains(key)) {
            return true;
        }

        // Get the different components out of the key.
        // The key can have 2 parts (like stop_KOR) or 3 parts (like stop_KOR_PER)
        String[] profile = key.split("_");
        // For "stop_KOR_PER" this gives stopwordType "stop", lang "KOR" and entityType "PER". For
        // "stop_KOR", entityType stays "ALL".
        String stopwordType = profile[0];
        String lang = profile[1];
        String entityType = "ALL";
        int type = -1;

        if (profile.length == 3) {
            entityType = profile[2];
            try {
                // Parsed only to reject an unknown entity type name, which surfaces as a
                // RuntimeException.
                type = NEConstants.parse(entityType);
            } catch (InvalidNamedEntityTypeNameException e) {
                throw new RuntimeException(e);
            }
        }

        Iterable<TSVFile.Line> lines = cfg.iterate(key, -1, "#");
        BulkRequest bulkRequest = new BulkRequest();
        // A key with no data file still counts as loaded, so it is not looked up again.
        if (lines == null) {
            keys.add(key);
            return updateKeysOnMasterRecord(keys);
        }

        for (final TSVFile.Line line: lines) {
            final String[] data = line.getData();
            // Stopword column is the first column.
            final String stopword = data[0];
            // Verify that the stopword isn't empty.
            if (stopword.isEmpty()) {
                // One empty stopword aborts the whole load before anything is sent. The key stays
                // unloaded.
                throw new IOException("Stopword is empty!");
            }

            // Create StopwordsDoc.
            final StopwordsDoc doc = new StopwordsDoc(lang, entityType, stopword, stopwordType, key);

            // Check if this entry already exists in the ElasticSearch cluster.
            final String docId = getStopwordsDocId(doc);
            // Only stopwords not already in the index are queued, so reloading a key adds no
            // duplicates of indexed entries.
            if (docId == null) {
                // Build response
                IndexRequest r = new IndexRequest(BASIS_STOPWORDS_INDEX).source(StopwordsDocUtils.buildStopwordsResponse(doc));
                bulkRequest.add(r);
            }
            // Move on to next entry.
        }

        if (bulkRequest.requests().size() > 0) {
            BulkResponse bulkResponse = restClient.bulk(bulkRequest, RequestOptions.DEFAULT);
            // Refresh even after partial failure, since some items may have been written.
            refreshIndex(BASIS_STOPWORDS_INDEX);
            if (!bulkResponse.hasFailures()) {
                keys.add(key);
            }
            // On any item failure the key is not marked loaded and the master record is left
            // alone, so a later call retries the key.
            return !bulkResponse.hasFailures() && updateKeysOnMasterRecord(keys);
        }

        // Update the master record to show the key was loaded.
        keys.add(key);
        return updateKeysOnMasterRecord(keys);
    }

    private String getStopwordsDocId(final StopwordsDoc doc) throws IOException {
        return getDocId(doc, BASIS_STOPWORDS_INDEX, StopwordsDocUtils::buildQueryToSearchStopword);
    }

    /**
     * Create or update one or more stopwords in an index.
     *
     * @param docs the stopwords to add.
     * @return true/false if add stopwords was successful
     */
    public boolean addStopwords(final List<StopwordsDoc> docs) throws IOException {
        return addEntries(docs, BASIS_STOPWORDS_INDEX, StopwordsDocUtils::buildQueryToSearchStopword,
            StopwordsDocUtils::buildStopwordsResponse);
    }

    /**
     * Gets the list of stopwords for a search hit
     * @param hit the search hit
     * @param rv  the stopword list to append to
     */
    @Override
    public void processSearchHit(final SearchHit hit, final List<TSVFile.Line> rv) {
        // Hits without a "stopword" field are skipped. Each stopword becomes a one-column line.
        final String line = (String) hit.getSourceAsMap().get("stopword");
        if (line != null) {
            TSVFile.Line newLine = new TSVFile.Line(new String[] { line });
            rv.add(newLine);
        }
    }
}
