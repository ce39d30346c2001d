/*
 * Base for Elasticsearch-backed discovery repositories, sharing the client, index settings and
 * JSON mapper with subclasses. buildDiscoveryIndexName picks the index, adding the current tenant
 * id in multi-tenant mode. buildBoolQuery first asks the relational InstanceRepository for live,
 * assigned instances that have a discovery timestamp. It then builds a filter that matches only
 * documents from each instance's latest discovery run. The client is closed when the bean is
 * destroyed.
 */
package portal.domain.discovery;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

import portal.core.config.ElasticsearchProperties;
import portal.domain.instance.InstanceFilter;
import portal.domain.instance.InstanceRepository;
import portal.domain.instance.InstanceSummary;
import portal.domain.multitenancy.TenantIdentifierResolver;

public abstract class AbstractElasticsearchDiscoveryRepository {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractElasticsearchDiscoveryRepository.class);

    /**
     * Field-injected after the constructor runs, so the constructor cannot read it.
     */
    @Value("${portal.multitenancy.enabled}")
    boolean isMultiTenantMode;

	protected final ObjectMapper mapper;
	protected final RestHighLevelClient esClient;
	protected final ElasticsearchProperties esProperties;
	
    private final TenantIdentifierResolver tenantIdentifierResolver;
    private final InstanceRepository instanceRepository;

	public AbstractElasticsearchDiscoveryRepository(
	        RestHighLevelClient esClient, ElasticsearchProperties esProperties,
	        ObjectMapper objectMapper,TenantIdentifierResolver tenantIdentifierResolver,
	        InstanceRepository instanceRepository)
	{
		this.esClient = esClient;
        this.esProperties = esProperties;
		this.mapper = objectMapper;
        this.tenantIdentifierResolver = tenantIdentifierResolver;
	    this.instanceRepository = instanceRepository;
	}

    /**
     * An IOException from close is logged rather than rethrown, so shutdown continues.
     */
    @PreDestroy
    public void closeClient() {
        if (this.esClient != null) {
            try {
                LOG.debug("Closing Elasticsearch client in AbstractElasticsearchDiscoveryRepository...");
                esClient.close();
            } catch (IOException e) {
                LOG.warn("Could not close Elasticsearch client: {}", e.getMessage());
            }
        } else {
            LOG.warn("Elasticsearch client was found null before closing it.");
        }
    }

    /**
     * For example, prefix "discovery" with tenant "t1" gives "discovery_t1". With multi-tenancy
     * off the plain prefix is used.
     */
    protected String buildDiscoveryIndexName() {
        final String discoveryIndexPrefix = esProperties.discoveryPrefix();
        if (!isMultiTenantMode) {
            return discoveryIndexPrefix;
        } else {
            final String tenantId = tenantIdentifierResolver.resolveCurrentTenantIdentifier();
            return discoveryIndexPrefix + "_" + tenantId;
        }
    }
    
    /**
     * The optional instance and application ids from the discovery filter narrow the instance
     * lookup. The instances found, not the raw ids, decide which documents the query lets through.
     */
    protected BoolQueryBuilder buildBoolQuery(DiscoveryFilter filter) {
		
	    final BoolQueryBuilder query = QueryBuilders.boolQuery();

	    final InstanceFilter instanceFilter = new InstanceFilter();
	    
	    filter.getInstanceIds().ifPresent(instanceIds -> {
	    	instanceFilter.setInstanceIds(instanceIds);
	    });
	    
	    filter.getApplicationIds().ifPresent(applicationIds -> {
	    	instanceFilter.setApplicationIds(applicationIds);
	    });
	    
	    // Only instances that are not deleted and are assigned take part.
	    instanceFilter.setDeleted(false);
	    instanceFilter.setAssigned(true);
	    
	    final List<InstanceSummary> instances = getInstancesWithDiscovery(instanceFilter);
	    
	    if (instances.size() > 0) {
		    final BoolQueryBuilder agentIdAndTimestamps = QueryBuilders.boolQuery();
		    
		    // Each instance adds one should clause: node id equals the instance id AND discovery
		    // timestamp equals its latest one. For example, instance 5 at 100 and instance 7 at
		    // 200 match only those two runs, and older runs are excluded. The get() relies on the
		    // lookup having requested instances with a discovery timestamp.
		    instances.forEach(instance -> {
		    	final BoolQueryBuilder agentIdAndTimestamp = QueryBuilders.boolQuery();
		    	agentIdAndTimestamp.must(
	            		QueryBuilders.termQuery(DiscoveredEndpoint.getNodeIdName(), instance.getInstanceId())
        		);
		    	agentIdAndTimestamp.must(
	            		QueryBuilders.termQuery(DiscoveredEndpoint.getDiscoveryTimeName(), instance.getLatestDiscoveryTimestamp().get())
        		);
		    	agentIdAndTimestamps.should(agentIdAndTimestamp);
		    });
		    // The outer bool has only should clauses, so Elasticsearch requires at least one of
		    // them to match.
		    query.filter(agentIdAndTimestamps);
	    }
	    else {
	    	// With no qualifying instances the node id is still filtered, on 0, instead of being
	    	// left open. Only documents whose node id is 0 can then match.
	    	query.filter(QueryBuilders.termQuery(DiscoveredEndpoint.getNodeIdName(), 0));
	    }
		
		// The free-text search is added as a must clause on top of the instance filter, in
		// query_string syntax.
		filter.getSearch().ifPresent(search -> {
			query.must(QueryBuilders.queryStringQuery(search));
		});
		
		return query;
		
    }

    /**
     * Mutates the caller's filter by setting hasDiscoveryTimestamp before the lookup.
     */
    protected List<InstanceSummary> getInstancesWithDiscovery(final InstanceFilter instanceFilter) {
    	instanceFilter.setHasDiscoveryTimestamp(true);
    	return instanceRepository.findInstanceSummaryByFilter(instanceFilter);
    }

}
