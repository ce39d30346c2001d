package portal.domain.agent;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import portal.domain.discovery.DiscoveryEnabled;
import portal.domain.instance.InstanceStatus;

/**
 * The status response sent to the instance. It contains the status of the instance, the poll interval to check the status,
 * the supported API and event versions, the events batch size, the instance name and the discovery setting.
 */
public class AgentStatusResponse {

    /**
     * Immutable after construction. All values are boxed or references, so any of them may be
     * null.
     */
    private final InstanceStatus status;
    private final Integer pollInterval;
    /**
     * The version lists are stored exactly as passed, not copied.
     */
    private final List<Integer> apiVersions;
    private final List<Integer> eventVersions;
    private final Integer eventsBatchSize;
    private final String name;
    private final DiscoveryEnabled discoveryEnabled;

    public AgentStatusResponse(InstanceStatus status, Integer pollInterval, List<Integer> apiVersions,
            List<Integer> eventVersions, Integer eventsBatchSize, String name, DiscoveryEnabled discoveryEnabled) {
        this.status = status;
        this.pollInterval = pollInterval;
        this.apiVersions = apiVersions;
        this.eventVersions = eventVersions;
        this.eventsBatchSize = eventsBatchSize;
        this.name = name;
        this.discoveryEnabled = discoveryEnabled;
    }

    public InstanceStatus getStatus() {
        return status;
    }

    public Integer getPollInterval() {
        return pollInterval;
    }

    public List<Integer> getApiVersions() {
        return apiVersions;
    }

    public List<Integer> getEventVersions() {
        return eventVersions;
    }

    public Integer getEventsBatchSize() {
        return eventsBatchSize;
    }

    public String getName() {
        return name;
    }

    /**
     * Serialised as "apiDiscovery", matching the apiDiscovery* names the agent sends in its status
     * request.
     */
    @JsonProperty("apiDiscovery")
    public DiscoveryEnabled getDiscoveryEnabled() {
        return discoveryEnabled;
    }
}
