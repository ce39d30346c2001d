/*
 * Immutable snapshot of an instance's reported state, keyed by instance id. It holds assignment
 * status, event write status and date, event buffer size, discovery status and latest discovery
 * timestamp.
 */
package portal.domain.instance;

import java.time.ZonedDateTime;

public class OnlineInstanceStatus {
    private final int id;
    private final InstanceStatus status;
    private final InstanceEventWriteStatus eventWriteStatus;
    private final ZonedDateTime lastEventWriteDate;
    /**
     * This boxed field and the timestamp below may hold null, and their getters return them as
     * stored rather than as Optional.
     */
    private final Integer eventBufferSize;
    private final InstanceDiscoveryStatus discoveryStatus;
    private final Long latestDiscoveryTimestamp;

    /**
     * The eventStatus argument is stored as eventWriteStatus; argument order matches the field
     * order.
     */
    public OnlineInstanceStatus(int id,
                                InstanceStatus status,
                                InstanceEventWriteStatus eventStatus,
                                ZonedDateTime lastEventWriteDate,
                                Integer eventBufferSize,
                                InstanceDiscoveryStatus discoveryStatus,
                                Long latestDiscoveryTimestamp) {
        this.id = id;
        this.status = status;
        this.eventWriteStatus = eventStatus;
        this.lastEventWriteDate = lastEventWriteDate;
        this.eventBufferSize = eventBufferSize;
        this.discoveryStatus = discoveryStatus;
        this.latestDiscoveryTimestamp = latestDiscoveryTimestamp;
    }

    public int getId() {
        return id;
    }

    public InstanceStatus getStatus() {
        return status;
    }

    public InstanceEventWriteStatus getEventWriteStatus() {
        return eventWriteStatus;
    }

    public ZonedDateTime getLastEventWriteDate() {
        return lastEventWriteDate;
    }

    public Integer getEventBufferSize() {
        return eventBufferSize;
    }

    public InstanceDiscoveryStatus getDiscoveryStatus() {
        return discoveryStatus;
    }

    /**
     * Unlike InstanceSummary, a missing timestamp comes back as a plain null.
     */
    public Long getLatestDiscoveryTimestamp() {
        return latestDiscoveryTimestamp;
    }
}
