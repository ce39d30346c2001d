/*
 * Immutable pair of an instance id and its latest discovery timestamp, filled by Querydsl through
 * the QInstanceSummary projection.
 */
package portal.domain.instance;

import com.querydsl.core.annotations.QueryProjection;

import java.util.Optional;

public class InstanceSummary {
    private final Integer instanceId;
    private final Long latestDiscoveryTimestamp;

    @QueryProjection
    public InstanceSummary(Integer instanceId, Long latestDiscoveryTimestamp) {
        this.instanceId = instanceId;
        this.latestDiscoveryTimestamp = latestDiscoveryTimestamp;
    }

    public Integer getInstanceId() {
        return instanceId;
    }

    /**
     * A null timestamp comes back as an empty Optional.
     */
    public Optional<Long> getLatestDiscoveryTimestamp() {
        return Optional.ofNullable(latestDiscoveryTimestamp);
    }
}
