/*
 * Holds endpoint event counts in bucket order, together with the number of distinct endpoints and
 * the total number of matching events. The repository fills it through add and the two setters.
 */
package portal.domain.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class EndpointSummary {

    /**
     * This one shared instance is returned for every empty result, so calling add or a setter on
     * it would change what all later empty results contain.
     */
    public static final EndpointSummary EMPTY = new EndpointSummary();

    private long totalEvents = 0l;
    private long uniqueEndpoints = 0l;
    /**
     * A LinkedHashMap keeps endpoints in the order they were added, which is the order of the
     * Elasticsearch buckets.
     */
    private Map<String, Long> endpointCounts = new LinkedHashMap<>();

    /**
     * Adding an endpoint that is already present replaces its count instead of adding to it.
     */
    public void add(final String endpoint, final long count) {
        endpointCounts.put(endpoint, count);
    }

    public Map<String, Long> getCounts() {
        return endpointCounts;
    }

    public long getTotalEvents() {
        return totalEvents;
    }

    public void setTotalEvents(long totalEvents) {
        this.totalEvents = totalEvents;
    }

    public long getUniqueEndpoints() {
        return uniqueEndpoints;
    }

    public void setUniqueEndpoints(long uniqueEndpoints) {
        this.uniqueEndpoints = uniqueEndpoints;
    }
}
