package com.dorrolia.rni.es.parameters;

import com.dorrolia.names.parameters.internal.ParameterException;
import com.dorrolia.names.parameters.internal.ParameterUtils;
import com.dorrolia.rni.es.endpoints.ElasticsearchEndpointUtils;
import com.dorrolia.rosette.RosetteRuntimeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Manages the Elasticsearch operations needed to store and query parameter documents in the Elasticsearch datastore.
 * It is initialized with an active client, participates in the higher-level logic to
 * Create, Modify, and Delete parameters, and uses it to retrieve a list of Parameters to instantiate in the RNI code.
 */
public class ElasticsearchParameterUtils extends ElasticsearchEndpointUtils {

    /**
     * All three fields are keyword, so the term and prefix queries built in ParameterIndexUtils
     * match whole stored strings exactly and case-sensitively. The master record's sequence field
     * is not declared here.
     */
    private static final String BASIS_PARAMS_MAPPING = "{\n" +
            "  \"properties\": {\n" +
            "    \"param_name\": {\n" +
            "      \"type\": \"keyword\"\n" +
            "    },\n" +
            "    \"param_value\": {\n" +
            "      \"type\": \"keyword\"\n" +
            "    },\n" +
            "    \"profile\": {\n" +
            "      \"type\": \"keyword\"\n" +
            "    }\n" +
            "  }\n" +
            "  }";
    private static final String BASIS_PARAMS_INDEX = "basis-params";

    private static final String  CREATED = "created";
    private static final String  UPDATED = "updated";
    private static final String  NOOP = "noop";
    private static final String  DELETED = "deleted";

    /**
     * Every search that sets a size uses this cap of 10000 hits; a profile or index holding more
     * documents returns only the first 10000.
     */
    private static final int MAX_RESULTS_TO_RETURN = 10000;
    /**
     * The master record uses this fixed id so that isExistingDoc and the sequence lookups can find
     * it without a query.
     */
    private static final String MASTER_RECORD_DOC_ID = "1";
    /**
     * Static and volatile so that one successful creation is seen by every instance and thread,
     * and the checks below are skipped from then on.
     */
    private static volatile boolean masterRecordCreated = false; //static so that it doesn't get created for every request

    /**
     * Sends a <code>HEAD</code> request to the Elasticsearch node in order to determine whether the basis-params
     * index exists in the Elasticsearch datastore.
     * @return <code>true</code> if the basis-params index exists in the datastore, <code>false</code> otherwise.
     * @throws IOException Thrown when there is a problem determining if the datastore exists in the <code>RestHighLevelClient</code>
     */
    public boolean indexExists() throws IOException {
        return isExistingIndex(BASIS_PARAMS_INDEX);
    }

    /**
     * Creates the basis-params index in the Elasticsearch datastore.
     * @return <code>true</code> if the index was successfully created in Elasticsearch, <code>false</code> if otherwise.
     */
    public boolean createParameterIndex() {
        return createIndex(BASIS_PARAMS_INDEX, BASIS_PARAMS_MAPPING);
    }

    /**
     * Creates a parameter document in the basis-params index, or updates it if it already exists.
     * @param parameterIndex The intermediate parameter value that will be converted into a document that is inserted
     *                       into the Elasticsearch datastore.
     * @return <code>true</code> if the document was successfully created or updated in Elasticsearch, <code>false</code> if otherwise.
     * @throws IOException Thrown if there is an issue while creating the Elasticsearch document Map
     * @throws ParameterException Thrown if there is a problem when mapping the provided
     * ParameterValue into RNI Parameters
     */
    public boolean createParameter(ParameterIndex parameterIndex) throws IOException, ParameterException {
        // The result is discarded. The call runs the RNI validation first, so an invalid parameter
        // throws ParameterException before anything is written.
        ParameterUtils.mapToSettings(ParameterIndexUtils.indexInstanceToMap(parameterIndex));
        boolean isCreated;
        // Existence is decided by a search. Exactly one match takes the update branch; zero or
        // several matches both index a new document.
        if(!isExistingParameter(parameterIndex)){
            IndexRequest request = new IndexRequest(BASIS_PARAMS_INDEX).source(ParameterIndexUtils.buildParameterIndex(parameterIndex));
            IndexResponse response = restClient.index(request, RequestOptions.DEFAULT);
            // Refreshing makes the write visible to the next search. Without it, an immediate
            // existence check could miss this document and index a duplicate.
            refreshIndex(BASIS_PARAMS_INDEX);
            isCreated = response.getResult().getLowercase().equals(CREATED);
        }
        else{
            // The id comes from a second search. It is null unless exactly one document matches at
            // that moment.
            UpdateRequest request = new UpdateRequest(BASIS_PARAMS_INDEX,getParamIndexId(parameterIndex))
                    .doc(ParameterIndexUtils.buildParameterIndex(parameterIndex));
            UpdateResponse response = restClient.update(request, RequestOptions.DEFAULT);
            refreshIndex(BASIS_PARAMS_INDEX);
            // The update counts as success when the stored document was already identical and
            // Elasticsearch reports noop.
            isCreated = response.getResult().getLowercase().equals(UPDATED) || response.getResult().getLowercase().equals(NOOP);
        }
        return isCreated;
    }

    /**
     * Updates a Parameter with the value in the <code>parameterIndex</code>.
     * @param parameterIndex The intermediate parameter value that will be updated in the Elasticsearch datastore.
     * @return <code>true</code> if the ParameterIndex was successfully updated in Elasticsearch,
     * or if the document did not need to be updated. Returns <code>false</code> if otherwise.
     * @throws ParameterException Thrown if there is a problem when mapping the provided
     * ParameterIndex into RNI Parameters.
     */
    public boolean updateParameter(ParameterIndex parameterIndex) throws IOException, ParameterException {
        // Validates before any request is sent, as in createParameter.
        ParameterUtils.mapToSettings(ParameterIndexUtils.indexInstanceToMap(parameterIndex));
        boolean isUpdated ;
        if(isExistingParameter(parameterIndex)){
            UpdateRequest request = new UpdateRequest(BASIS_PARAMS_INDEX,getParamIndexId(parameterIndex))
                    .doc(ParameterIndexUtils.buildParameterIndex(parameterIndex));
            UpdateResponse response = restClient.update(request, RequestOptions.DEFAULT);
            refreshIndex(BASIS_PARAMS_INDEX);
            isUpdated = response.getResult().getLowercase().equals(UPDATED) || response.getResult().getLowercase().equals(NOOP);
        }
        else{
            // A parameter with no document, or with several matching documents, is never created
            // here.
            isUpdated = false;
        }
        return isUpdated;
    }

    /**
     * Creates all of the parameters in the list of <code>parameterIndexList</code>.
     * @param parameterIndexList The list of intermediate parameter values that will be modified into <code>HashMaps</code> and
     *                           converted into multiple Elasticsearch documents in the datastore.
     * @return <code>true</code> if all of the <code>parameterIndexList</code> was successfully created in Elasticsearch, <code>false</code> if otherwise.
     * @throws IOException Thrown if there is an issue while creating the Elasticsearch document Map
     * @throws ParameterException Thrown if there is a problem when mapping the provided
     * ParameterValue into RNI Parameters
     */
    public boolean createListOfParameters(List<ParameterIndex> parameterIndexList) throws IOException, ParameterException {
        // The whole list is validated up front, so one invalid entry rejects the batch before any
        // write.
        ParameterUtils.mapToSettings(ParameterIndexUtils.indexListToMap(parameterIndexList));
        BulkRequest bulkRequest = new BulkRequest();
        boolean isCreated;
        for(ParameterIndex index: parameterIndexList){
            // Each entry is checked against the index as it stood before the bulk request. Two new
            // entries with the same profile and name in one list therefore both become index
            // requests.
            if(!isExistingParameter(index)){
                IndexRequest request = new IndexRequest(BASIS_PARAMS_INDEX).source(ParameterIndexUtils.buildParameterIndex(index));
                bulkRequest.add(request);
            }
            else{
                UpdateRequest request = new UpdateRequest(BASIS_PARAMS_INDEX,getParamIndexId(index))
                        .doc(ParameterIndexUtils.buildParameterIndex(index));
                bulkRequest.add(request);
            }

        }
        BulkResponse bulkResponse = restClient.bulk(bulkRequest, RequestOptions.DEFAULT);
        refreshIndex(BASIS_PARAMS_INDEX);
        // Success only if no item in the bulk failed. Partial failures still leave the successful
        // items written.
        isCreated = !bulkResponse.hasFailures();
        return isCreated;
    }
    /**
     * Updates all of the parameters in the list of <code>parameterIndexList</code>. Parameters in the
     * <code>parameterIndexList</code> that do not have a preexisting document in the Elasticsearch datastore
     * are not created.
     * @param parameterIndexList The list of intermediate Parameter values that will update existing Elasticsearch documents
     *                           in the datastore.
     * @return <code>true</code> if all of the updates for existing Parameters succeeded in Elasticsearch.
     * Returns <code>false</code> if none of the Parameters exist, or if otherwise.
     *
     * @throws ParameterException Thrown if there is a problem when mapping the provided
     * ParameterIndex into RNI Parameters.
     */
    public boolean updateListOfParameters(List<ParameterIndex> parameterIndexList) throws IOException, ParameterException {
        ParameterUtils.mapToSettings(ParameterIndexUtils.indexListToMap(parameterIndexList));
        BulkRequest bulkRequest = new BulkRequest();
        boolean isUpdated = false;
        for(ParameterIndex index: parameterIndexList){
            if(isExistingParameter(index)){
                UpdateRequest request = new UpdateRequest(BASIS_PARAMS_INDEX,getParamIndexId(index))
                        .doc(ParameterIndexUtils.buildParameterIndex(index));
                bulkRequest.add(request);
            }
        }
        // The bulk request is sent only if at least one entry already exists. When none match,
        // nothing is sent and the method returns false.
        if(bulkRequest.requests().size() > 0){
            BulkResponse bulkResponse = restClient.bulk(bulkRequest, RequestOptions.DEFAULT);
            refreshIndex(BASIS_PARAMS_INDEX);
            isUpdated = !bulkResponse.hasFailures();
        }
        return isUpdated;
    }

    /**
     * Deletes the ParameterIndex specified
     * @param parameterIndex The intermediate Parameter value that identifies the document in the
     *                       Elasticsearch datastore.
     * @return <code>true</code> if the document was successfully deleted in Elasticsearch.
     * Returns <code>false</code> if the specified document did not exist in the datastore, or if otherwise.
     */
    public boolean deleteParameter(ParameterIndex parameterIndex) throws IOException {
        boolean isDeleted = false;
        if(isExistingParameter(parameterIndex)){
            DeleteRequest request = new DeleteRequest(BASIS_PARAMS_INDEX,getParamIndexId(parameterIndex));
            DeleteResponse deleteResponse = restClient.delete(request, RequestOptions.DEFAULT);
            refreshIndex(BASIS_PARAMS_INDEX);
            isDeleted = deleteResponse.getResult().getLowercase().equals(DELETED);
        }
        return isDeleted;
    }

    /**
     * Deletes all of the ParameterDocuments in the basis-params index of Elasticsearch associated with the provided ParameterProfile.
     * @param parameterProfile The name of the ParameterProfile that is to be deleted.
     * @return <code>true</code> if all the documents in the basis-params index associated with the <code>parameterProfile</code> were
     * deleted. Returns <code>false</code> if there were no documents associated with the <code>parameterProfile</code>, or if otherwise.
     */
    public boolean deleteParameterProfile(String parameterProfile) throws IOException {
        boolean isDeleted = true;
        BulkRequest bulkRequest = new BulkRequest();
        // Only the first 10000 documents of the profile are listed, because getParametersFor caps
        // its search size.
        List<ParameterIndex> parameterIndexList = getParametersFor(parameterProfile);
        if(parameterIndexList.size() > 0){
            for(ParameterIndex index: parameterIndexList){
                // Each listed document is searched again. If one no longer matches exactly one
                // document, the loop stops and nothing in the profile is deleted.
                if(isExistingParameter(index)){
                    DeleteRequest request = new DeleteRequest(BASIS_PARAMS_INDEX,getParamIndexId(index));
                    bulkRequest.add(request);
                }
                else{
                    isDeleted = false;
                    break;
                }
            }
            if(isDeleted){
                BulkResponse bulkResponse = restClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                refreshIndex(BASIS_PARAMS_INDEX);
                isDeleted = !bulkResponse.hasFailures();
            }
        }
        else{
            // A profile with no documents reports false rather than a vacuous success.
            isDeleted = false;
        }
        return isDeleted;
    }

    /**
     * Retrieves a <code>ParameterIndex</code> from the Elasticsearch data store identified by the <code>parameterIndex</code>.
     * @param parameterIndex The object containing the name of the <code>parameterProfile</code> and <code>parameterName</code>
     *                       of the ParameterIndex that should be identified in the Elasticsearch datastore. That is, the
     *                       <code>parameterProfile</code> that is being searched for should match the <code>parameterProfile</code>
     *                       of the <code>parameterIndex</code>.
     * @return The ParameterIndex retrieved from Elasticsearch, or an empty ParameterIndex if one was not found.
     * @throws IOException Thrown if there is a problem with the underlying IO implementation of the search
     */
    public ParameterIndex getParameterIndex(ParameterIndex parameterIndex) throws IOException {
        return getParameter(parameterIndex.getParameterProfile(),parameterIndex.getParameterName());
    }

    /**
     * The universe argument is matched against the profile field. Zero or several matches both
     * yield an empty ParameterIndex.
     */
    public ParameterIndex getParameter(String universe, String name) throws IOException {
        ParameterIndex result = new ParameterIndex();
        QueryBuilder queryBuilder = ParameterIndexUtils.buildQueryToSearchParameter(universe,name);
        SearchRequest request = new SearchRequest().indices(BASIS_PARAMS_INDEX)
                .source(new SearchSourceBuilder().query(queryBuilder));
        SearchResponse response = restClient.search(request, RequestOptions.DEFAULT);
        long responses = response.getHits().getTotalHits().value;
        if(responses == 1){
            SearchHit hit = response.getHits().getHits()[0];
            result = ParameterIndexUtils.mapToParamIndex(hit.getSourceAsMap());
        }
        return result;
    }

    /**
     * Retrieves a List of <code>ParameterIndex</code>s from the Elasticsearch data store associated with the <code>parameterProfile</code>.
     * @param parameterProfile The name of the <code>parameterProfile</code> that will be matched to the documents in
     *                         datastore.
     * @return The List of ParameterIndexes from Elasticsearch that match the <code>parameterProfile</code>, or an empty
     * List if they were not found.
     */
    public List<ParameterIndex> getParametersFor(String parameterProfile) throws IOException {
        // A name without "/" is treated as a universe and matches every profile under it (see
        // buildQueryToSearchProfile).
        QueryBuilder queryBuilder = ParameterIndexUtils.buildQueryToSearchProfile(parameterProfile);
        List<ParameterIndex> resultParams = new ArrayList<ParameterIndex>();
        SearchRequest request = new SearchRequest().indices(BASIS_PARAMS_INDEX)
                .source(new SearchSourceBuilder().query(queryBuilder).size(MAX_RESULTS_TO_RETURN));
        SearchResponse response = restClient.search(request, RequestOptions.DEFAULT);
        if(response.getHits().getTotalHits().value > 0){
            SearchHits hits = response.getHits();
            for(SearchHit hit: hits){
                ParameterIndex paramIndex = ParameterIndexUtils.mapToParamIndex(hit.getSourceAsMap());
                resultParams.add(paramIndex);
            }
        }
        return resultParams;
    }

    /**
     * Retrieves a List of all of the <code>ParameterIndex</code>s from the Elasticsearch data store.
     *
     * @return The List of <code>ParameterIndex</code>s from Elasticsearch, or an empty
     * List if they were not found.
     */
    public List<ParameterIndex> getAllParameters() throws IOException {
        QueryBuilder query = QueryBuilders.matchAllQuery();
        List<ParameterIndex> resultParams = new ArrayList<ParameterIndex>();
        SearchRequest request = new SearchRequest().indices(BASIS_PARAMS_INDEX)
            .source(new SearchSourceBuilder().query(query).size(MAX_RESULTS_TO_RETURN));
        SearchResponse response = restClient.search(request, RequestOptions.DEFAULT);
        // This limit check runs before any documents are read, so the exception replaces the whole
        // result.
        if(response.getHits().getTotalHits().value == MAX_RESULTS_TO_RETURN){
            String msg = String.format("The RNI Elasticsearch Plugin only supports up to %d dynamically set parameters.\n" +
                    "To ensure consistent scoring, please remove excess parameters.", MAX_RESULTS_TO_RETURN - 2);
            throw new RosetteRuntimeException(msg);
        }
        if(response.getHits().getTotalHits().value > 0){
            SearchHits hits = response.getHits();
            for(SearchHit hit: hits){
                Map<String, Object> fields = hit.getSourceAsMap();
                // The master record holds only "sequence". It must be skipped here because
                // mapToParamIndex throws on any field it does not know.
                if(!fields.containsKey("sequence")){
                    ParameterIndex paramIndex = ParameterIndexUtils.mapToParamIndex(hit.getSourceAsMap());
                    resultParams.add(paramIndex);
                }
            }
        }
        return resultParams;
    }


    // query to send to search() to determine if an equivalent parameter is already in the Elasticsearch datastore
    private boolean isExistingParameter(ParameterIndex parameterIndex) throws IOException {
        SearchRequest request = new SearchRequest().indices(BASIS_PARAMS_INDEX)
                .source(new SearchSourceBuilder().query(ParameterIndexUtils.buildQueryToSearchParameter(parameterIndex)));
        SearchResponse response = restClient.search(request, RequestOptions.DEFAULT);
        // Exactly one hit counts as existing. Duplicate documents make a parameter look absent to
        // every caller.
        return response.getHits().getTotalHits().value == 1;
    }
    private String getParamIndexId(ParameterIndex parameterIndex) throws IOException {
        String result = null;
        SearchRequest request = new SearchRequest().indices(BASIS_PARAMS_INDEX)
                .source(new SearchSourceBuilder().query(ParameterIndexUtils.buildQueryToSearchParameter(parameterIndex)));
        SearchResponse response = restClient.search(request, RequestOptions.DEFAULT);
        long responses = response.getHits().getTotalHits().value;
        // Returns null unless exactly one document matches.
        if(responses == 1){
            SearchHit hit = response.getHits().getHits()[0];
            result = hit.getId();
        }
        return result;
    }

    @Override
    public void ensureMasterRecordCreated() throws IOException {
        // Double-checked locking: the volatile read skips the lock once creation has succeeded,
        // and the lock keeps two threads from both indexing the record.
        if (masterRecordCreated) {
            return;
        }

        synchronized (ElasticsearchParameterUtils.class) {
            if (masterRecordCreated) {
                return;
            }

            // The record is written only when the index call returns true and no document with id
            // "1" exists yet.
            if (createParameterIndex() && !isExistingDoc(MASTER_RECORD_DOC_ID, BASIS_PARAMS_INDEX)) {
                // The sequence starts at 0. ParameterHook only loads parameters once this has been
                // incremented above the version it holds.
                IndexRequest indexRequest = new IndexRequest(BASIS_PARAMS_INDEX).source("sequence", 0);
                indexRequest.id(MASTER_RECORD_DOC_ID);
                IndexResponse indexResponse = restClient.index(indexRequest, RequestOptions.DEFAULT);
                // The flag is set only when this call created the record. If the index call
                // returns false or the record already exists, it stays false and later calls
                // repeat these checks.
                if (indexResponse.getResult() == DocWriteResponse.Result.CREATED) {
                    refreshIndex(BASIS_PARAMS_INDEX);
                    masterRecordCreated = true;
                }
            }
        }
    }

    Map<String, Object> getMasterRecordData() throws IOException {
        return getMasterRecordData(BASIS_PARAMS_INDEX);
    }

    public boolean incrementVersionOnMasterRecord() throws IOException {
        return incrementVersionOnMasterRecord(BASIS_PARAMS_INDEX);
    }

}
