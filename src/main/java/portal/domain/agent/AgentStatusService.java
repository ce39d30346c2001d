/*
 * Handles an agent's periodic status report for one instance and builds the reply that tells the
 * agent its rules state, when to poll next and which settings apply. updateStatus loads the
 * instance with its application, policy and rules file, and rejects deleted instances. It then
 * copies reported host, runtime and agent details onto the instance's platform and container,
 * decides whether the agent's rules checksum matches the policy's, and records event-buffer and
 * discovery details. The response combines that result with cached agent settings and the
 * effective discovery mode.
 */
package portal.domain.agent;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import portal.core.exception.InvalidInstanceStatusException;
import portal.core.exception.ResourceNotFoundException;
import portal.domain.container.Container;
import portal.domain.discovery.DiscoveryEnabled;
import portal.domain.event.EventVersion;
import portal.domain.file.File;
import portal.domain.instance.Instance;
import portal.domain.instance.InstanceEventWriteStatus;
import portal.domain.instance.InstanceRepository;
import portal.domain.instance.InstanceStatus;
import portal.domain.platform.Platform;
import portal.domain.systemsetting.AgentSettings;
import portal.domain.systemsetting.SystemSettingService;

@Service
public class AgentStatusService
{
    private static final Logger LOG = LoggerFactory.getLogger(AgentStatusService.class);

    /**
     * When an instance's reported plugin version equals this exact string, the response sends null
     * instead of the supported API and event version lists.
     */
    static final String CUSTOM_API_RESPONSE_VERSION = "23.0.0";

    /**
     * Poll interval sent back in the normal case, read from application configuration.
     */
    @Value("${portal.agent.status.default.poll.interval}")
    Integer instanceStatusDefaultPollInterval;

    /**
     * Shorter or alternate interval sent only when the instance is moved to RULES_UPDATE_PENDING,
     * so the agent checks back on its own schedule after a rules change.
     */
    @Value("${portal.agent.status.after.update.poll.interval}")
    Integer instanceStatusAfterUpdatePollInterval;

    @Autowired
    private InstanceRepository instanceRepository;

    @Autowired
    private SystemSettingService systemSettingService;

    /**
     * Reports on the current status of the instance, and return the appropriate status response
     *
     * @param instanceId the id of the instance
     * @param request    details of the reporting instance
     * @return the status response to give back to the agent
     * @throws ResourceNotFoundException if no record with the given id exists
     */
    @Transactional
    public AgentStatusResponse updateStatus(Integer instanceId, AgentStatusRequest request, AgentAPIVersion apiVersion) throws InvalidInstanceStatusException
    {
        // Throws ResourceNotFoundException for an unknown id before anything is changed.
        final Instance instance = loadInstanceWithAppAndPolicyAndRulesFile(instanceId);
        // Checked before any field is touched, so a deleted instance gets no platform, container
        // or status updates from the report.
        if (instance.isDeleted()) { throw new InvalidInstanceStatusException("Instance is deleted."); }

        // Changes are made on loaded entities and there is no explicit save call; they rely on the
        // surrounding transaction.
        updateInstanceContainerPlatform(instanceId, request, apiVersion);

        Integer pollInterval = instanceStatusDefaultPollInterval;
        // Only instances whose current status is in the ASSIGNED set are moved between
        // RULES_IN_SYNC and RULES_UPDATE_PENDING; any other status is left as it is.
        if (InstanceStatus.ASSIGNED.contains(instance.getStatus()))
        {
            boolean hasLatestRules;
            if (instance.getApplication() == null || instance.getApplication().getPolicy() == null)
            {
                // MD5 of empty content
                hasLatestRules = File.EMPTY_FILE_MD5.equals(request.getJvcRulesMd5());
            }
            else
            {
                // Reached only when both application and policy exist.
                String latestRulesFileMd5 = instance.getApplication().getPolicy().getRulesFile().getMd5Checksum();
                hasLatestRules = isRulesFileInSync(latestRulesFileMd5, request.getJvcRulesMd5());
            }
            if (hasLatestRules)
            {
                instance.setStatus(InstanceStatus.RULES_IN_SYNC);
            }
            else
            {
                instance.setStatus(InstanceStatus.RULES_UPDATE_PENDING);
                pollInterval = instanceStatusAfterUpdatePollInterval;
            }
        }

        // Each optional report field below is applied only when present, so an omitted value keeps
        // what was stored before.
        if (request.getEventBufferLastFlushTimestamp() != null)
        {
            // The reported flush time carries no zone and is taken as UTC.
            instance.setLastEventWriteDate(request.getEventBufferLastFlushTimestamp().atZone(ZoneOffset.UTC));
        }

        if (request.getEventBufferSize() != null)
        {
            instance.setEventBufferSize(request.getEventBufferSize());
        }

        if (request.getLatestDiscoveryTimestamp() != null)
        {
            instance.setLatestDiscoveryTimestamp(request.getLatestDiscoveryTimestamp());
        }
        if (request.getDiscoveryStatus() != null)
        {
            instance.setDiscoveryStatus(request.getDiscoveryStatus());
        }

        // Overwritten on every call, even when the request sends no write status, in which case
        // null is stored.
        instance.setEventWriteStatus(eventWriteStatus(request));
        // Uses the server's default time zone, unlike the UTC conversion above.
        instance.setLastStatusCallDate(ZonedDateTime.now());

        LOG.trace("'{}' status updated.", instance);

        final AgentSettings agentSettings = systemSettingService.loadCachedAgentSettings();

        return new AgentStatusResponse(
                instance.getStatus(),
                pollInterval,
                CUSTOM_API_RESPONSE_VERSION.equals(instance.getPluginVersion())  ? null : AgentAPIVersion.getAllVersions(),
                CUSTOM_API_RESPONSE_VERSION.equals(instance.getPluginVersion()) ? null : EventVersion.getAllVersions(),
                agentSettings.getEventsBatchSize(),
                instance.getAlias(),
                getDiscoveryEnabled(agentSettings, instance)
        );
    }

    /**
     * Downgrades a reported OK to AWAITING_DELIVERY when more events are buffered than fit in one
     * batch. Example: batch size 100, buffer 250, status OK gives AWAITING_DELIVERY; buffer 50
     * keeps OK. Any non-OK status, or OK with no buffer size, is returned unchanged.
     */
    private InstanceEventWriteStatus eventWriteStatus(final AgentStatusRequest request)
    {
        if (request.getEventWriteStatus() == InstanceEventWriteStatus.OK && request.getEventBufferSize() != null)
        {
            final AgentSettings agentSettings = systemSettingService.loadCachedAgentSettings();
            if (request.getEventBufferSize() > agentSettings.getEventsBatchSize())
            {
                return InstanceEventWriteStatus.AWAITING_DELIVERY;
            }
        }
        return request.getEventWriteStatus();
    }

    /**
     * Returns false for a null or empty agent checksum. Example: policy "abc123" and agent "123"
     * count as in sync, and so do policy "123" and agent "abc123".
     */
    boolean isRulesFileInSync(String rulesFileMd5, String instanceMd5)
    {
        if (StringUtils.isEmpty(instanceMd5))
        {
            return false;
        }
        // in sync when either checksum value ends with the other
        return rulesFileMd5.endsWith(instanceMd5) || instanceMd5.endsWith(rulesFileMd5);
    }

    void updateInstanceContainerPlatform(Integer instanceId, AgentStatusRequest request, AgentAPIVersion apiVersion)
    {
        // A second lookup that fetches the container and platform. The code assumes the instance
        // has a container with a platform.
        final Instance instance = instanceRepository.findByIdWithContainerAndPlatform(instanceId)
                .orElseThrow(() -> new ResourceNotFoundException(String.format("Record with id '%d' doesn't exist.", instanceId)));

        // update the platform
        Platform existingPlatform = instance.getContainer().getPlatform();
        // Each platform field is replaced only when the request carries a value, so a partial
        // report never clears stored data.
        if (request.getIpAddress() != null)
        {
            existingPlatform.setIpAddress(request.getIpAddress());
        }
        if (request.getFqdn() != null)
        {
            existingPlatform.setFqdn(request.getFqdn());
        }
        if (request.getOperatingSystemName() != null)
        {
            existingPlatform.setOperatingSystemName(request.getOperatingSystemName());
        }
        if (request.getOperatingSystemVersion() != null)
        {
            existingPlatform.setOperatingSystemVersion(request.getOperatingSystemVersion());
        }
        if (request.getArchitecture() != null)
        {
            existingPlatform.setArchitecture(request.getArchitecture());
        }

        // update the container
        Container existingContainer = instance.getContainer();
        if (request.getAgentPath() != null)
        {
            existingContainer.setAgentPath(request.getAgentPath());
        }
        // Both branches fill the same runtime home and version fields. V0 reads them from the
        // hostJava fields, and every other API version reads them from the runtime fields.
        if (apiVersion == AgentAPIVersion.V0)
        {
            populateContainerV0(request, existingContainer);
        }
        else
        {
            populateContainerV1(request, existingContainer);
        }

        // update the instance
        if (request.getApplicationPath() != null)
        {
            instance.setApplicationPath(request.getApplicationPath());
        }
        if (request.getApplicationArgs() != null)
        {
            instance.setApplicationArgs(request.getApplicationArgs());
        }
        if (request.getVersion() != null)
        {
            instance.setPluginVersion(request.getVersion());
        }
        if (request.getProduct() != null)
        {
            instance.setProductType(request.getProduct());
        }
        if (request.getArmrModels() != null)
        {
            instance.setArmrModels(request.getArmrModels());
        }
        if (request.getArmrVersion() != null)
        {
            instance.setArmrVersions(request.getArmrVersion());
        }
    }

    private void populateContainerV0(final AgentStatusRequest request, final Container existingContainer)
    {
        if (request.getHostJavaHome() != null)
        {
            existingContainer.setRuntimeHome(request.getHostJavaHome());
        }
        if (request.getHostJavaVersion() != null)
        {
            existingContainer.setRuntimeVersion(request.getHostJavaVersion());
        }
    }

    private void populateContainerV1(final AgentStatusRequest request, final Container existingContainer)
    {
        if (request.getRuntimeHome() != null)
        {
            existingContainer.setRuntimeHome(request.getRuntimeHome());
        }
        if (request.getRuntimeVersion() != null)
        {
            existingContainer.setRuntimeVersion(request.getRuntimeVersion());
        }
    }

    /**
     * Fetches the instance with its application, policy and rules file, which updateStatus needs
     * for the checksum comparison.
     */
    Instance loadInstanceWithAppAndPolicyAndRulesFile(Integer instanceId)
    {
        return instanceRepository.findByIdWithApplicationAndPolicyAndRulesFile(instanceId)
                .orElseThrow(() -> new ResourceNotFoundException(String.format("Record with id '%d' doesn't exist.", instanceId)));
    }

     /**
      * A global DISABLED setting or an instance without an application always yields DISABLED.
      * Otherwise the instance's own setting wins unless it is INHERITED, in which case the
      * application's setting is used. A null instance setting is returned as null.
      */
     DiscoveryEnabled getDiscoveryEnabled(AgentSettings agentSettings, Instance instance)
    {
        if (agentSettings.getDiscoveryEnabled() == DiscoveryEnabled.DISABLED || instance.getApplication() == null)
        {
            return DiscoveryEnabled.DISABLED;
        }
        if (!DiscoveryEnabled.INHERITED.equals(instance.getDiscoveryEnabled()))
        {
            return instance.getDiscoveryEnabled();
        }
        return instance.getApplication().getDiscoveryEnabled();
    }
}
