package com.dorrolia.rni.es.overrides;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.names.util.DataFileConfiguration;
import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.es.endpoints.ElasticsearchStopwordsAndOverrideUtils;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.LanguageCode;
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
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.common.Strings;
import org.elasticsearch.search.SearchHit;

public final class ElasticsearchTokenOverrideUtils extends ElasticsearchStopwordsAndOverrideUtils {

    /**
     * Every field is a keyword, so values are stored unanalyzed and queries match only whole,
     * exact strings.
     */
    private static final String BASIS_OVERRIDES_MAPPING =
            "{\n" +
                    "  \"properties\": {\n" +
                    "    \"lang1\": {\n" +
                    "      \"type\": \"keyword\"\n" +
                    "    },\n" +
                    "    \"lang2\": {\n" +
                    "      \"type\": \"keyword\"\n" +
                    "    },\n" +
                    "    \"entity_type\": {\n" +
                    "      \"type\": \"keyword\"\n" +
                    "    },\n" +
                    "    \"token1\": {\n" +
                    "      \"type\": \"keyword\"\n" +
                    "    },\n" +
                    "    \"token2\": {\n" +
                    "      \"type\": \"keyword\"\n" +
                    "    },\n" +
                    "    \"key\": {\n" +
                    "      \"type\": \"keyword\"\n" +
                    "    },\n" +
                    "    \"line\": {\n" +
                    "     \"type\": \"keyword\"\n" +
                    "    }\n" +
                    "  }\n" +
                    "}";

    private static final String BASIS_OVERRIDES_INDEX = "basis-overrides";
    /**
     * PARAM must stay declared above cfg, because static fields initialize in textual order and
     * cfg reads PARAM.tokenOverridesPath.
     */
    private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

    /**
     * This is static, so one flag is shared by all instances; volatile lets the unlocked check in
     * ensureMasterRecordCreated see writes made under the class lock.
     */
    private static volatile boolean masterRecordCreated = false;

    public static class Params extends StaticParameterSet {

        private String tokenOverridesPath;

        @Override
        protected void setUp() {
            tokenOverridesPath = getString("tokenOverridesPath");
        }
    }

    /**
     * This is resolved once at class initialization, so later changes to tokenOverridesPath are
     * not picked up.
     */
    private static DataFileConfiguration cfg = DataFileConfiguration.getConfiguration(
            new Pathnames().getBTRootDirectory(), PARAM.tokenOverridesPath);

    /**
     * Creates the token overrides index in the Elasticsearch cluster with the following structure.
     * <p>
     * <b>basis-overrides</b>: properties: { key: lang1: lang2: entity_type: token1: token2: line: }
     *
     * @return - Boolean variable to check whether if the index is created or not.
     */
    public synchronized boolean createTokenOverridesIndex() {
        return createIndex(BASIS_OVERRIDES_INDEX, BASIS_OVERRIDES_MAPPING);
    }

    /**
     * Returns the tokens overrides master record as a map with key(keyId) -> value mapping. Sequence -> Integer Keys ->
     * Array
     *
     * @return Map[keyId, keys]
     * @throws IOException - Thrown in case of any failure in the process of getting the master record from the index
     */
    public Map<String, Object> getMasterRecordData() throws IOException {
        return getMasterRecordData(BASIS_OVERRIDES_INDEX);
    }


    /**
     * Updates master record in basis overrides index on basis-overrides version update
     *
     * @return updated
     * @throws IOException - Thrown in case of any failure in the process of updating version to the master record
     */
    public boolean incrementVersionOnMasterRecord() throws IOException {
        return incrementVersionOnMasterRecord(BASIS_OVERRIDES_INDEX);
    }

    /**
     * Get all token overrides based on the key
     *
     * @param key - keyId
     * @return List of TSVFile.Line
     * @throws IOException - Thrown in case of failure in the process of getting all token overrides for a key
     */
    public List<TSVFile.Line> getAllTokenOverrides(String key) throws IOException {
        return getAllEntries(key, BASIS_OVERRIDES_INDEX, TokenOverrideDocUtils::buildQueryToSearchTokenOverrides);
    }

    /**
     * Ensures the master record is created in the tokenoverrides index.
     *
     * @throws IOException - Thrown in case of failure in the process of creating master record
     */
    @Override
    public void ensureMasterRecordCreated() throws IOException {
        // The fast path skips the lock once the record is known to exist; the second check inside
        // the lock stops two threads from both creating it.
        if (masterRecordCreated) {
            return;
        }
        // The lock is on the class rather than this, because the flag it guards is static.
        synchronized (ElasticsearchTokenOverrideUtils.class) {
            if (masterRecordCreated) {
                return;
            }
            try {
                // When the record already exists, the flag is left false, so later calls repeat
                // this existence check.
                if (!isExistingDoc(MASTER_RECORD_DOC_ID, BASIS_OVERRIDES_INDEX)) {
                    // A new master record starts with sequence 0 and an empty keys list.
                    IndexRequest indexRequest = new IndexRequest(BASIS_OVERRIDES_INDEX).source(
                            "sequence", 0, "keys", Strings.EMPTY_ARRAY);
                    indexRequest.id(MASTER_RECORD_DOC_ID);
                    IndexResponse indexResponse = restClient.index(indexRequest, RequestOptions.DEFAULT);
                    if (indexResponse.getResult() == DocWriteResponse.Result.CREATED) {
                        // The refresh makes the record searchable at once, so the following reads
                        // of the master record find it.
                        refreshIndex(BASIS_OVERRIDES_INDEX);
                        masterRecordCreated = true;
                    }
                }
            } catch (Exception e) {
                // Any failure, including unchecked ones, is reported as an IOException; only the
                // message is carried over, not the cause.
                throw new IOException("Unable to create master record: " + e.getMessage());
            }
        }
    }

    /**
     * Loads tokenoverrides for the key file into indexer
     *
     * @param key  token override key
     * @param keys - List contains all the existing keys in basis-overrides index.
     * @return boolean
     * @throws IOException - Thrown in case of any failure in loading token overrides into index
     */
    @Override
    public boolean loadKey(String key, List<String> keys) throws IOException {
        String lang1;
        String lang2;
        String entityType;

        // The key is expected as lang1_lang2 or lang1_lang2_entityType, e.g. "eng_ara_PERSON".
        // With fewer than two parts this throws ArrayIndexOutOfBoundsException. With more than
        // three parts, entityType stays "ALL".
        String[] profile = key.split("_");
        lang1 = profile[0];
        lang2 = profile[1];
        entityType = "ALL";
        // The value -1 is passed to normalize when the key names no entity type.
        int type = -1;
        if (profile.length == 3) {
            entityType = profile[2];
            try {
                type = NEConstants.parse(entityType);
            } catch (InvalidNamedEntityTypeNameException e) {
                throw new RuntimeException(e);
            }
        }

        Iterable<TSVFile.Line> lines = cfg.iterate(key, -1, "#");
        BulkRequest bulkRequest = new BulkRequest();
        if (lines != null) {
            for (TSVFile.Line line : lines) {
                // Each line needs at least two columns, otherwise an
                // ArrayIndexOutOfBoundsException is thrown.
                String[] data = line.getData();
                String token1 = data[0];
                String token2 = data[1];

                String[] toks1 = NameStringNormalizer.tokenizeNoEmpties(NameStringNormalizer.normalize(token1.trim(),
                        LanguageCode.lookupByISO639(lang1), ISO15924.Zyyy, type));
                String[] toks2 = NameStringNormalizer.tokenizeNoEmpties(NameStringNormalizer.normalize(token2.trim(),
                        LanguageCode.lookupByISO639(lang2), ISO15924.Zyyy, type));
                // A single line that normalizes to nothing aborts the whole key before the bulk
                // request is sent, so no line of this key is indexed.
                if (toks1.length == 0 || toks2.length == 0) {
                    throw new IOException("Token field normalizes to empty");
                }
                // Only the first normalized token of each field is kept; any further tokens are
                // dropped.
                token1 = toks1[0];
                token2 = toks2[0];

                // For same-language pairs the tokens are stored in sorted order, so (b, a) and (a,
                // b) become one document. Cross-language pairs keep their direction.
                if (lang1.equals(lang2)) {
                    if (token1.compareTo(token2) > 0) {
                        String tmp = token1;
                        token1 = token2;
                        token2 = tmp;
                    }
                }
                TokenOverrideDoc doc =
                        new TokenOverrideDoc(lang1 + "_" + lang2, entityType, token1, token2, key, line.getOriginal());

                // Only documents already in the index are found here; the same pair repeated
                // within this file is queued twice, because the bulk request has not been sent
                // yet.
                String docId = getTokenOverrideDocId(doc);
                if (docId == null) {
                    IndexRequest r = new IndexRequest(BASIS_OVERRIDES_INDEX).source(
                            TokenOverrideDocUtils.buildTokenOverrideResponse(doc));
                    bulkRequest.add(r);
                }
            }
        }
        // An empty bulk request occurs when every pair already exists, or when lines is null; in
        // that case the key is still recorded as loaded.
        if (bulkRequest.requests().size() > 0) {
            BulkResponse bulkResponse = restClient.bulk(bulkRequest, RequestOptions.DEFAULT);
            // The refresh runs even when some bulk items failed, so any items that succeeded
            // become searchable.
            refreshIndex(BASIS_OVERRIDES_INDEX);
            if (!bulkResponse.hasFailures()) {
                // The caller's list is changed here, and only when every bulk item succeeded. On
                // failure the master record is not updated, because && short-circuits.
                keys.add(key);
            }
            return !bulkResponse.hasFailures() && updateKeysOnMasterRecord(keys, BASIS_OVERRIDES_INDEX);
        } else {
            keys.add(key);
            return updateKeysOnMasterRecord(keys, BASIS_OVERRIDES_INDEX);
        }
    }

    /**
     * Adds token overrides the specified for key
     *
     * @param docs - list of tokenoverride documents to be added into elastic search
     * @return Boolean to check whether if the token override is inserted or not
     * @throws IOException - Thrown in case of failure in the process of adding token overrides to an existing key
     */

    public boolean addTokenOverrides(List<TokenOverrideDoc> docs) throws IOException {
        return addEntries(docs, BASIS_OVERRIDES_INDEX, TokenOverrideDocUtils::buildQueryToSearchTokenOverride,
                TokenOverrideDocUtils::buildTokenOverrideResponse);
    }

    /**
     * Updates token overrides stop word document
     *
     * @param doc - Token overrides doc to be updated into index
     * @return Boolean to check whether if the token override is updated or not
     * @throws IOException - Thrown in case of failure in the process of updating token overrides
     */
    public boolean updateTokenOverride(TokenOverrideDoc doc) throws IOException {

        // update can only be performed on a key that has been loaded atleast one token override
        if (!isLoadedFromFile(doc.getKey(), BASIS_OVERRIDES_INDEX)) {
            throw new IOException("Unable to load overrides from file");
        }
        // An update never creates a document; with no matching document it returns false.
        String docId = getTokenOverrideDocId(doc);
        if (docId != null) {
            // update
            UpdateRequest request =
                    new UpdateRequest(BASIS_OVERRIDES_INDEX, docId).doc(TokenOverrideDocUtils.buildTokenOverrideResponse(doc));
            UpdateResponse response = restClient.update(request, RequestOptions.DEFAULT);
            refreshIndex(BASIS_OVERRIDES_INDEX);
            // NOOP counts as success, since it means the stored document already held the same
            // content.
            return response.getResult().getLowercase().equals(UPDATED) || response.getResult().getLowercase().equals(NOOP);
        } else {
            return false;
        }
    }

    /**
     * Get all the token overrides for the specified key.
     *
     * @param key - Token overrides key
     * @return List of token overrides doc
     * @throws IOException - Thrown in case of failure in the process of searching for all token overrides on a key in the
     *                     index
     */

    public List<TokenOverrideDoc> getTokenOverrides(String key) throws IOException {
        return getEntries(key, BASIS_OVERRIDES_INDEX, TokenOverrideDocUtils::mapToTokenOverrideDoc,
                TokenOverrideDocUtils::buildQueryToSearchTokenOverrides);
    }


    /**
     * Get the token override
     *
     * @param doc - Token overrides doc
     * @return TokenOverrideDoc
     * @throws IOException - Thrown in case of failure in the process of searching for a given token override
     */
    public TokenOverrideDoc getTokenOverride(TokenOverrideDoc doc) throws IOException {
        return getEntry(doc, BASIS_OVERRIDES_INDEX, TokenOverrideDocUtils::mapToTokenOverrideDoc,
                TokenOverrideDocUtils::buildQueryToSearchTokenOverride);

    }

    /**
     * Deletes the token override specified
     *
     * @param doc - Tokenoverride Doc should specified with token1, token2 , langs and entity_type
     * @return Boolean to check whether if the token override is deleted or not
     * @throws IOException - Thrown in case of failure in the process of deleting a token override
     */
    public boolean deleteTokenOverride(TokenOverrideDoc doc) throws IOException {
        return deleteEntry(getTokenOverrideDocId(doc), BASIS_OVERRIDES_INDEX, doc.getKey());
    }

    /**
     * Gets Document Id of the token override on token1,token2,entity_type, langs and key IF NOT NULL.
     *
     * @param doc - TokenOverride doc
     * @return getDocId
     */
    private String getTokenOverrideDocId(TokenOverrideDoc doc) throws IOException {
        return getDocId(doc, BASIS_OVERRIDES_INDEX, TokenOverrideDocUtils::buildQueryToSearchTokenOverride);
    }

    /**
     * Process the search hit.
     *
     * @param hit - SearchHit
     * @param rv - List of TSVFile.Line
     */
    @Override
    public void processSearchHit(SearchHit hit, List<TSVFile.Line> rv) {
        // Hits without a "line" field are skipped; the master record holds only sequence and keys.
        String line = (String) hit.getSourceAsMap().get("line");
        if (null != line) {
            // The stored raw line is split on tabs to rebuild its columns.
            rv.add(new TSVFile.Line(line.split("\\t")));
        }
    }
}
