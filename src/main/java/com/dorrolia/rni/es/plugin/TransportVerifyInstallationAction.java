/*
 * Checks that the name plugin works on a given index by running on one shard copy. It confirms
 * that the requested field is mapped with type rni_name. It then searches the index for a fixed
 * test name, rescored with a NameScoreFunctionBuilder function, and requires at least one hit. Any
 * failure is thrown as an exception, and success returns an empty VerifyInstallationResponse. The
 * action is registered under VerifyInstallationAction.NAME, reads incoming requests with
 * VerifyInstallationRequest::new and runs on the GET thread pool.
 */
package com.dorrolia.rni.es.plugin;

import com.dorrolia.rni.es.NameScoreFunctionBuilder;

import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.single.shard.TransportSingleShardAction;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.routing.ShardsIterator;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.index.IndexService;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.NestedQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.indices.IndicesService;
import org.elasticsearch.search.rescore.QueryRescoreMode;
import org.elasticsearch.search.rescore.QueryRescorerBuilder;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportVerifyInstallationAction extends TransportSingleShardAction<VerifyInstallationRequest, VerifyInstallationResponse> {

    private final IndicesService indicesService;
    private final Client client;

    @Inject
    public TransportVerifyInstallationAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters, IndicesService indicesService, IndexNameExpressionResolver indexNameExpressionResolver, Client client) {
        super(VerifyInstallationAction.NAME, threadPool, clusterService, transportService, actionFilters, indexNameExpressionResolver, VerifyInstallationRequest::new, ThreadPool.Names.GET);
        this.indicesService = indicesService;
        this.client = client;
    }

    @Override
    protected ShardsIterator shards(ClusterState state, InternalRequest request) {
        // Offers every active copy of the index in random order, and the single-shard framework
        // runs the operation on one of them.
        return state.routingTable().index(request.concreteIndex()).randomAllActiveShardsIt();
    }

    @Override
    protected boolean resolveIndex(VerifyInstallationRequest request) {
        // The index is resolved to a concrete name only when the request carries one.
        return request.index() != null;
    }

    @Override
    protected VerifyInstallationResponse shardOperation(VerifyInstallationRequest request, ShardId shardId) {
        IndexService indexService = this.indicesService.indexServiceSafe(shardId.getIndex());
        final String rqField = request.field();

        MappedFieldType fieldType = indexService.mapperService().fieldType(rqField);
        // A nested query is attempted only when the mapping has nested objects and the field is a
        // dotted path.
        boolean hasNested = indexService.mapperService().hasNested() && rqField.indexOf('.') >= 0;

        // check for errors and throw exceptions
        if (fieldType == null) {
            throw new IllegalArgumentException("The given field does not correspond to a field in the mapping");
        }
        // Checked after the null test above, so typeName is never called on a missing field.
        if (!fieldType.typeName().equals("rni_name")) {
            throw new RuntimeException(String.format(
                    "The given field is not of type %s! Either you are attempting to use the wrong field or the mapping is incorrect.",
                    "rni_name"));
        }
        final String testName = "John Smith";
        // A request that came from another node carries no client: this node's own client runs the search
        Client client = request.getClient() != null ? request.getClient() : this.client;

        MatchQueryBuilder query = QueryBuilders.matchQuery(rqField, testName);
        NestedQueryBuilder nquery = null;

        if (hasNested) {
            // Walks up from the field's parent path to the nearest nested object. For example,
            // with "person.name.first", it tests "person.name", then "person"; if neither is
            // nested, hasNested becomes false and the plain match query is used.
            StringBuilder sf = new StringBuilder(rqField.substring(0, rqField.lastIndexOf('.')));

            while (!indexService.mapperService().mappingLookup().objectMappers().get(sf.toString()).nested()
                    .isNested()) {
                int i = sf.lastIndexOf(".");

                if (i < 0) {
                    hasNested = false;
                    break;
                }
                sf.delete(i, sf.length());
            }

            // Built even when the loop cleared hasNested, but in that case the search below does
            // not use it.
            nquery = QueryBuilders.nestedQuery(sf.toString(), query, ScoreMode.Max);
        }

        FunctionScoreQueryBuilder functionQuery = QueryBuilders.functionScoreQuery(
                new NameScoreFunctionBuilder(rqField).queryName(testName));
        // With QueryRescoreMode.Max, each rescored hit keeps the higher of its original score and
        // the name-function score.
        QueryRescorerBuilder rescorer = new QueryRescorerBuilder(functionQuery).setScoreMode(QueryRescoreMode.Max);

        // now let's run the search on the given index with the rescorer included
        SearchResponse searchResponse = client.prepareSearch(request.index())
                .setQuery(hasNested ? nquery : query)
                .setRescorer(rescorer).get();

        // An index with no document matching the test name fails here even when the mapping is
        // correct.
        if (searchResponse.getHits().getTotalHits().value < 1) {
            throw new RuntimeException("Test search returned 0 hits! Make sure you have indexed a name.");
        }
        client.close();
        return new VerifyInstallationResponse();
    }

    @Override
    protected Writeable.Reader<VerifyInstallationResponse> getResponseReader() {
        return VerifyInstallationResponse::new;
    }
}
