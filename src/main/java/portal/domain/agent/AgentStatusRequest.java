/*
 * Holds an agent status report as bound from JSON. It adds jvcRulesMd5, event buffer, event write
 * and API discovery fields to those inherited from BaseAgentRequest.
 */
package portal.domain.agent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.time.Instant;

import portal.core.serialization.TimestampInMsToInstantDeserializer;
import portal.domain.instance.InstanceDiscoveryStatus;
import portal.domain.instance.InstanceEventWriteStatus;

/**
 * The status request sent from the instance about the events processing.
 */
public class AgentStatusRequest extends BaseAgentRequest {

    private String jvcRulesMd5;
    /**
     * The last flush timestamp.
     */
    @JsonDeserialize(converter = TimestampInMsToInstantDeserializer.class)
    private Instant eventBufferLastFlushTimestamp;
    /**
     * The size of the events buffer.
     */
    private Integer eventBufferSize;
    /**
     * This stays UNKNOWN when the JSON omits the field; an explicit null replaces it through the
     * setter.
     */
    private InstanceEventWriteStatus eventWriteStatus = InstanceEventWriteStatus.UNKNOWN;

    private InstanceDiscoveryStatus discoveryStatus;
    /**
     * This is kept as a raw Long. The flush timestamp, by contrast, passes through a converter
     * into an Instant when bound.
     */
    private Long latestDiscoveryTimestamp;

    public String getJvcRulesMd5() {
        return jvcRulesMd5;
    }

    public void setJvcRulesMd5(String jvcRulesMd5) {
        this.jvcRulesMd5 = jvcRulesMd5;
    }

    public Instant getEventBufferLastFlushTimestamp() {
        return eventBufferLastFlushTimestamp;
    }

    public void setEventBufferLastFlushTimestamp(Instant eventBufferLastFlushTimestamp) {
        this.eventBufferLastFlushTimestamp = eventBufferLastFlushTimestamp;
    }

    public Integer getEventBufferSize() {
        return eventBufferSize;
    }

    public void setEventBufferSize(Integer eventBufferSize) {
        this.eventBufferSize = eventBufferSize;
    }

    public InstanceEventWriteStatus getEventWriteStatus() {
        return eventWriteStatus;
    }

    public void setEventWriteStatus(InstanceEventWriteStatus eventWriteStatus) {
        this.eventWriteStatus = eventWriteStatus;
    }

    public InstanceDiscoveryStatus getDiscoveryStatus() {
        return discoveryStatus;
    }

    /**
     * Incoming JSON supplies this value under the key apiDiscoveryStatus, not discoveryStatus.
     */
    @JsonProperty("apiDiscoveryStatus")
    public void setDiscoveryStatus(InstanceDiscoveryStatus discoveryStatus) {
        this.discoveryStatus = discoveryStatus;
    }

    public Long getLatestDiscoveryTimestamp() {
        return latestDiscoveryTimestamp;
    }

    /**
     * Incoming JSON supplies this value under the key apiDiscoveryTimestamp, and it is stored
     * without conversion.
     */
    @JsonProperty("apiDiscoveryTimestamp")
    public void setLatestDiscoveryTimestamp(Long latestDiscoveryTimestamp) {
        this.latestDiscoveryTimestamp = latestDiscoveryTimestamp;
    }
}
