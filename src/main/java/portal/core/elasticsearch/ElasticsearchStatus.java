package portal.core.elasticsearch;

/**
 * Statuses that the Elasticsearch Cluster may have
 */
public enum ElasticsearchStatus {
    /**
     * Only two states. There is no intermediate or degraded state.
     */
    AVAILABLE, NOT_AVAILABLE
}
