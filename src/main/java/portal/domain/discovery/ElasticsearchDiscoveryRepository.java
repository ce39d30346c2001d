/*
 * Reads and purges discovered-endpoint documents in the discovery index through the Elasticsearch
 * high-level REST client, using the index naming, query building and instance lookup of the
 * abstract base repository. search returns one page of raw events; getAllUniqueEndpoints pages
 * through a composite aggregation and folds per-node buckets into one endpoint per method name and
 * controller method; countUniqueEndpoints estimates that same number with a cardinality
 * aggregation. purgeDiscovery deletes each discovery-enabled instance's events that are older than
 * its latest discovery time. Every search uses lenient index options, so a missing index does not
 * raise an error.
 */
package portal.domain.discovery;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.aggregations.metrics.Cardinality;
import org.elasticsearch.search.aggregations.metrics.ParsedTopHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

import portal.core.config.ElasticsearchProperties;
import portal.domain.instance.InstanceFilter;
import portal.domain.instance.InstanceRepository;
import portal.domain.instance.InstanceSummary;
import portal.domain.multitenancy.TenantIdentifierResolver;

@Repository
public class ElasticsearchDiscoveryRepository extends AbstractElasticsearchDiscoveryRepository {

    private static final Logger LOG = LoggerFactory.getLogger(ElasticsearchDiscoveryRepository.class);

    /**
     * Joins each document's method descriptor and keyword method name with a space into one
     * string, so descriptor D with method name M gives "D M"; the cardinality aggregation counts
     * distinct such strings, which means an endpoint seen on several nodes is counted once.
     */
    private static final String ENDPOINT_COUNT_SCRIPT_SOURCE = "doc['controllerMethod.methodDescriptor'].value + ' ' + doc['"
        + DiscoveredEndpoint.getMethodNameAsKeyword() + "'].value";
    private static final Script ENDPOINT_COUNT_SCRIPT = new Script(ENDPOINT_COUNT_SCRIPT_SOURCE);

    @Autowired
    public ElasticsearchDiscoveryRepository(final RestHighLevelClient esClient,
                                            final ObjectMapper mapper,
                                            final ElasticsearchProperties esProperties,
                                            final TenantIdentifierResolver tenantIdentifierResolver,
                                            final InstanceRepository instanceRepository) {
        super(esClient, esProperties, mapper, tenantIdentifierResolver, instanceRepository);
    }

    /**
     * Offset paging: from is pageNumber times pageSize, so page 2 with size 20 starts at hit 40.
     * The page total is Elasticsearch's total hit count for the query.
     */
    public Page<DiscoveredEndpoint> search(final DiscoveryFilter filter, final Pageable pageable) throws IOException {
        final SearchSourceBuilder source = new SearchSourceBuilder()
            .query(buildBoolQuery(filter))
            .from(pageable.getPageNumber() * pageable.getPageSize())
            .size(pageable.getPageSize());
        buildSort(source, pageable.getSort());
        final SearchRequest request = new SearchRequest(buildDiscoveryIndexName())
            .indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN)
            .source(source);

        LOG.debug("search = " + request);
        try {
            final SearchResponse response = esClient.search(request, RequestOptions.DEFAULT);
            LOG.debug("response = " + response);
            final List<DiscoveredEndpoint> resultsList = new ArrayList<>();
            final SearchHits hits = response.getHits();
            for (SearchHit hit : hits.getHits()) {
                final DiscoveredEndpoint discoveredEndpoint = mapper.readValue(
                    hit.getSourceAsString(),
                    DiscoveredEndpoint.class
                );
                // The document id lives on the hit, not in the source, so it is copied onto the
                // mapped object.
                discoveredEndpoint.setId(hit.getId());
                resultsList.add(discoveredEndpoint);
            }
            return new PageImpl<>(resultsList, pageable, hits.getTotalHits().value);
        } catch (IOException ex) {
            // Logs and rethrows, so callers still receive the IOException.
            LOG.error("Search error: {}", ex.getMessage());
            throw ex;
        }
    }

    private void buildSort(final SearchSourceBuilder sourceBuilder, final Sort sort) {
        // With no sort requested, the newest discoveries come first; when the pageable carries a
        // sort, this method adds nothing to the source.
        if (sort.isUnsorted()) {
            sourceBuilder.sort(DiscoveredEndpoint.getDiscoveryTimeName(), SortOrder.DESC);
            return;
        }
    }

    /**
     * Walks the composite aggregation page by page with afterKey until a page is empty or no
     * afterKey is returned. Buckets are split per node, but EndpointKey ignores the node, so
     * buckets for the same method and controller method merge: the newest top hit wins and node
     * ids accumulate. Example: endpoint E seen on node 1 at time 100 and on node 2 at time 200
     * yields the node 2 document with instance ids 2 and 1. Result order follows the HashMap, so
     * it is unsorted.
     */
    public List<DiscoveredEndpoint> getAllUniqueEndpoints(final DiscoveryFilter filter) throws IOException {
        Map<String, Object> afterKey = null;
        Map<EndpointKey, DiscoveredEndpoint> endpoints = new HashMap<>();
        do {
            final SearchResponse response = getBatchOfUniqueEndpoints(filter, afterKey);
            LOG.trace("response = " + response);
            // No aggregations or no buckets ends the walk early, returning whatever was merged
            // from earlier pages.
            if (response.getAggregations() == null) {
                return new ArrayList<>(endpoints.values());
            }
            Aggregations aggregations = response.getAggregations();
            ParsedComposite composite = aggregations.get("endpointComposite");
            if (CollectionUtils.isEmpty(composite.getBuckets())) {
                return new ArrayList<>(endpoints.values());
            }
            for (ParsedComposite.ParsedBucket bucket : composite.getBuckets()) {
                final EndpointKey key = EndpointKey.from(
                    (String) bucket.getKey().get("methods"),
                    (String) bucket.getKey().get("controllerMethods")
                );
                // First bucket for this endpoint: its newest event becomes the entry, tagged with
                // its own node id.
                if (!endpoints.containsKey(key)) {
                    final SearchHit hit = ((ParsedTopHits) bucket.getAggregations().get("topEvent")).getHits().getAt(0);
                    final DiscoveredEndpoint endpoint = mapper.readValue(hit.getSourceAsString(), DiscoveredEndpoint.class);
                    endpoint.setId(hit.getId());
                    endpoint.addInstanceId(endpoint.getNodeId());
                    endpoints.put(key, endpoint);
                } else {
                    final DiscoveredEndpoint endpoint = endpoints.get(key);
                    final SearchHit hit = ((ParsedTopHits) bucket.getAggregations().get("topEvent")).getHits().getAt(0);
                    final DiscoveredEndpoint newEndpoint = mapper.readValue(
                        hit.getSourceAsString(),
                        DiscoveredEndpoint.class
                    );
                    // A strictly newer event replaces the stored one but inherits every instance
                    // id gathered so far, so no node is lost by the swap.
                    if (newEndpoint.getDiscoveryTimestamp() > endpoint.getDiscoveryTimestamp()) {
                        newEndpoint.setId(hit.getId());
                        newEndpoint.addInstanceId(newEndpoint.getNodeId());
                        endpoint.getInstanceIds().forEach(instanceId -> newEndpoint.addInstanceId(instanceId));
                        endpoints.put(key, newEndpoint);
                    } else {
                        // Otherwise the stored event stays and only this bucket's node id is
                        // added; on equal timestamps the earlier stored event is kept.
                        endpoint.addInstanceId((Integer) bucket.getKey().get("nodes"));
                    }
                }
            }
            // A null afterKey means the aggregation has no further pages and ends the loop.
            afterKey = composite.afterKey();
        } while (afterKey != null);
        return new ArrayList<>(endpoints.values());
    }

    private SearchResponse getBatchOfUniqueEndpoints(
        final DiscoveryFilter filter, final Map<String, Object> afterKey
    ) throws IOException {
        // Each bucket is one distinct combination of controller method descriptor, method name and
        // node, with up to 10000 buckets per request; later requests resume after the last key of
        // the previous page.
        final CompositeAggregationBuilder compositeAggregationBuilder = AggregationBuilders.composite(
            "endpointComposite",
            List.of(
                new TermsValuesSourceBuilder("controllerMethods")
                    .field("controllerMethod.methodDescriptor"),
                new TermsValuesSourceBuilder("methods")
                    .field(DiscoveredEndpoint.getMethodNameAsKeyword()),
                new TermsValuesSourceBuilder("nodes")
                    .field(DiscoveredEndpoint.getNodeIdName())
            )
        ).size(10000);
        if (afterKey != null) {
            compositeAggregationBuilder.aggregateAfter(afterKey);
        }
        final SearchSourceBuilder source = new SearchSourceBuilder()
            .query(buildBoolQuery(filter))
            .size(0)
            .aggregation(
                compositeAggregationBuilder.subAggregation(
                    AggregationBuilders.topHits("topEvent")
                        .fetchSource(true)
                        .sort(DiscoveredEndpoint.getDiscoveryTimeName(), SortOrder.DESC)
                        .size(1)
                )
            );
        final SearchRequest request = new SearchRequest(buildDiscoveryIndexName())
            .indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN)
            .source(source);

        LOG.debug("getBatchOfUniqueEndpoints = " + request);
        return esClient.search(request, RequestOptions.DEFAULT);
    }

    // Note that the query results come from ElasticSearch's cardinality aggregation,
    // which makes the count approximate.
    public long countUniqueEndpoints(final DiscoveryFilter filter) throws IOException {
        // Only the aggregation result is needed, so no hits are fetched; documents are grouped by
        // the string built in ENDPOINT_COUNT_SCRIPT.
        final SearchSourceBuilder source = new SearchSourceBuilder()
            .query(buildBoolQuery(filter))
            .size(0)
            .aggregation(
                AggregationBuilders.cardinality("endpointCount")
                    .script(ENDPOINT_COUNT_SCRIPT)
            );
        final SearchRequest request = new SearchRequest(buildDiscoveryIndexName())
            .indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN)
            .source(source);

        LOG.debug("countUniqueEndpoints = " + request);
        try {
            final SearchResponse response = esClient.search(request, RequestOptions.DEFAULT);
            LOG.debug("countUniqueEndpoints total endpoints count = " + response.getHits().getTotalHits().value);
            final Aggregations aggregations = response.getAggregations();
            // A response without aggregations is reported as zero endpoints.
            if (aggregations == null) {
                return 0;
            }
            final long endpointsCount = ((Cardinality) aggregations.get("endpointCount")).getValue();
            LOG.debug("countUniqueEndpoints unique endpoints count = " + endpointsCount);
            return endpointsCount;
        } catch (IOException ex) {
            LOG.error("getAllUniqueEndpoints error: {}", ex.getMessage());
            throw ex;
        }
    }

    /**
     * Keeps only the latest snapshot per instance. Example: an instance whose latest discovery
     * timestamp is 1000 loses its events stamped 900 but keeps those stamped 1000, and events of
     * instances not returned by the lookup are untouched.
     */
    public void purgeDiscovery() throws IOException {
        // we will need the latest timestamp for each Agent that Discovery is enabled for
        final List<InstanceSummary> instances = getInstancesWithDiscovery(new InstanceFilter());
        // No deletes to do if there are no Agents with Discovery enabled
        if (instances.size() == 0) {
            LOG.debug("purgeDiscovery: no Agents with discovery found");
            return;
        }
        LOG.debug("purgeDiscovery: deleting discovery for {} agents", instances.size());
        // for each instance, delete events with this instance's ID that are older than the
        // latest timestamp for the instance
        final BoolQueryBuilder endpointsToDeleteQuery = QueryBuilders.boolQuery();
        instances.forEach(instance -> {
            final BoolQueryBuilder agentIdAndNotTimestamp = QueryBuilders.boolQuery();
            agentIdAndNotTimestamp.must(QueryBuilders.termQuery(
                DiscoveredEndpoint.getNodeIdName(), instance.getInstanceId()
            ));

            // Calls get() on the latest timestamp, so an instance summary without one throws
            // NoSuchElementException, and the purge stops before any delete request is sent.
            agentIdAndNotTimestamp.must(QueryBuilders.rangeQuery(
                DiscoveredEndpoint.getDiscoveryTimeName()
            ).lt(instance.getLatestDiscoveryTimestamp().get()));

            // With only should clauses and no must, a document has to match at least one clause,
            // so the combined query is the union of the per-instance conditions.
            endpointsToDeleteQuery.should(agentIdAndNotTimestamp);
        });
        LOG.trace("purgeDiscovery: endpointsToDeleteQuery={}", endpointsToDeleteQuery);

        // Version conflicts are counted instead of aborting the delete, and the index is refreshed
        // afterwards so later searches no longer return the removed events.
        final DeleteByQueryRequest request = new DeleteByQueryRequest(buildDiscoveryIndexName())
            .setQuery(endpointsToDeleteQuery)
            .setAbortOnVersionConflict(false)
            .setRefresh(true);

        final BulkByScrollResponse response = esClient.deleteByQuery(request, RequestOptions.DEFAULT);
        LOG.debug("purgeDiscovery: {}", response);
    }

    /**
     * Identity of an endpoint for merging: method name plus controller method descriptor, leaving
     * out the node, so buckets from different nodes collapse into one map entry.
     */
    private static class EndpointKey {
        private final String method;
        private final String methodDescriptor;

        private EndpointKey(final String method, final String methodDescriptor) {
            this.method = method;
            this.methodDescriptor = methodDescriptor;
        }

        static EndpointKey from(final String method, final String methodDescriptor) {
            return new EndpointKey(method, methodDescriptor);
        }

        /**
         * equals and hashCode use the same two fields, which the HashMap lookups in
         * getAllUniqueEndpoints depend on.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            EndpointKey that = (EndpointKey) o;
            return method.equals(that.method) && methodDescriptor.equals(that.methodDescriptor);
        }

        @Override
        public int hashCode() {
            return Objects.hash(method, methodDescriptor);
        }
    }
}
