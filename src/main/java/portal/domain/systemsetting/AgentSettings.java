package portal.domain.systemsetting;

import java.io.Serializable;

import portal.domain.discovery.DiscoveryEnabled;

public class AgentSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int eventsBatchSize;
    private final DiscoveryEnabled discoveryEnabled;

    public AgentSettings(int eventsBatchSize, DiscoveryEnabled discoveryEnabled) {
        this.eventsBatchSize = eventsBatchSize;
        this.discoveryEnabled = discoveryEnabled;
    }

    public int getEventsBatchSize() {
        return eventsBatchSize;
    }

    public DiscoveryEnabled getDiscoveryEnabled() {
        return discoveryEnabled;
    }

    @Override
    public String toString() {
        return "AgentSettings[eventsBatchSize=" + eventsBatchSize + ", discoveryEnabled=" + discoveryEnabled + "]";
    }
}
