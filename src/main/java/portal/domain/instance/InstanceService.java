/*
 * Loads, updates and soft-deletes instances, and derives each instance's online flag from the time
 * of its last status call. load and getAllByFilter both call setInstanceAvailability before
 * returning. updateApplicationAndStatus routes a request to at most one of rename, undelete or
 * assign. Each change sends a notification, and most also write a user-action log entry. The
 * @Transactional methods change loaded entities without calling save; the changes are written when
 * the transaction commits.
 */
package portal.domain.instance;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import portal.core.exception.ResourceNotFoundException;
import portal.domain.UserActionLogger;
import portal.domain.application.Application;
import portal.domain.application.ApplicationRepository;
import portal.domain.discovery.DiscoveryEnabled;
import portal.domain.notification.NotificationService;
import portal.domain.notification.NotificationType;

@Service
public class InstanceService {

    private static final Logger LOG = LoggerFactory.getLogger(InstanceService.class);

    /**
     * Multiplied by the missing count below, this gives the number of seconds since the last
     * status call within which an instance still counts as online.
     */
    @Value("${portal.agent.status.default.poll.interval}")
    Integer instanceStatusDefaultPollInterval;

    @Value("${portal.agent.availability.status.missing.count}")
    Integer instanceAvailabilityStatusMissingCount;

    @Autowired
    private InstanceRepository instanceRepository;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private ApplicationRepository applicationRepository;

    @Autowired
    private UserActionLogger<Instance> logger;

    /**
     * Throws ResourceNotFoundException for an unknown id; otherwise returns the instance with its
     * online flag computed.
     */
    public Instance load(Integer id) {
        Instance instance = instanceRepository.findByIdWithContainerAndPlatformAndApplication(id)
            .orElseThrow(() -> new ResourceNotFoundException(String.format("Record with id '%d' doesn't exist.", id)));
        setInstanceAvailability(instance);
        return instance;
    }

    public void setInstanceAvailability(Instance instance) {
        if (instance.getLastStatusCallDate() == null) {
            instance.setOnline(false);
        } else {
            // Online when the last call is at most interval × count seconds old. Example: interval
            // 30 and count 3 give 90, so a call 90 seconds ago is online and one 91 seconds ago is
            // offline.
            instance.setOnline(
                instance.getLastStatusCallSecondsAgo() <= (instanceStatusDefaultPollInterval *
                    instanceAvailabilityStatusMissingCount)
            );
        }
    }

    @Transactional
    public Instance updateApplicationAndStatus(Integer instanceId, UpdateInstanceRequest request) {
        Instance instance = instanceRepository.findByIdWithContainerAndPlatformAndApplication(instanceId)
            .orElseThrow(() -> new ResourceNotFoundException(String.format("Record with id '%d' doesn't exist.", instanceId)));
        setInstanceAvailability(instance);


        // 3 different operations
        if (request.getAlias().isPresent()) {
            // 1. renaming is it's own operation
            renameInstance(request, instance);
        } else if (request.isUndelete()) {
            // 2. undeleting is it's own operation, treat it as overriding assignment
            undeleteInstance(instance);
        } else if (request.getApplicationId() != null) {
            // 3. assignment operation
            assignInstance(instance, request.getApplicationId());
        } else {
            // Reached only with no alias, no undelete flag and no application id, and the instance
            // is returned unchanged. When several are set, alias wins over undelete and undelete
            // over assignment.
            LOG.warn("Error updating Instance {} as the request is misformed, applicationId: {},"
                + " undelete: {}, alias: {}", instanceId, request.getApplicationId(), request.isUndelete(), request.getAlias());
        }

        return instance;
    }

    private void renameInstance(UpdateInstanceRequest request, Instance instance) {
        // Keeps the name shown before the rename: the old alias, or the original name if none was
        // set.
        instance.setPreviousName(instance.getAlias() != null ? instance.getAlias() : instance.getName());
        instance.setAlias(request.getAlias().get());
        notificationService.sendInstanceNotification(instance, NotificationType.INSTANCE_ALIAS_UPDATED);
    }

    private void undeleteInstance(Instance instance) {
        instance.setDeleted(false);
        // Status goes back to UNASSIGNED while the application reference is left alone;
        // deleteInstancesByIds has already cleared it.
        instance.setStatus(InstanceStatus.UNASSIGNED);
        notificationService.sendNotification(instance, NotificationType.INSTANCE_UNDELETED);
        logger.logInstanceUndeleted(LOG, instance);
    }

    private void assignInstance(Instance instance, Integer applicationId) {
        // Looked up first, so an unknown application id throws before any change or notification.
        Application application = applicationRepository.findById(applicationId)
            .orElseThrow(() -> new ResourceNotFoundException(String.format("Record with id '%d' doesn't exist.", applicationId)));

        // Must run before setApplication so the unassign notification and log still see the old
        // application. Reassigning to the same application sends both unassign and assign.
        if (instance.getApplication() != null) {
            notificationService.sendNotification(instance, NotificationType.INSTANCE_UNASSIGNED);
            logger.logInstanceUnassigned(LOG, instance, instance.getApplication());
        }
        instance.setApplication(application);
        instance.setStatus(InstanceStatus.RULES_UPDATE_PENDING);
        notificationService.sendInstanceNotification(instance, NotificationType.INSTANCE_ASSIGNED);
        logger.logInstanceAssigned(LOG, instance, application);
    }

    public List<Instance> getAllByFilter(InstanceFilter filter) {
        List<Instance> instances = instanceRepository.findByFilter(filter);
        instances.forEach(instance -> setInstanceAvailability(instance));
        return instances;
    }

    @Transactional
    public void purgeOfflineInstances() {
        // The repository query decides which instances count as offline; only the count comes
        // back.
        int deletions = instanceRepository.purgeOfflineInstances();
        LOG.info("Purged {} offline Agents", deletions);
    }

    @Transactional
    public void deleteInstancesByIds(List<Integer> instanceIds) {
        // Ids are handled in order, and an unknown id throws and stops the loop, so the bulk
        // notification is not sent. An empty list still sends it with no ids.
        instanceIds.forEach(instanceId -> {
            Instance instance = instanceRepository.findByIdWithContainerAndPlatform(instanceId)
                .orElseThrow(() -> new ResourceNotFoundException(String.format("Record with id '%d' doesn't exist.", instanceId)));
            instance.setApplication(null);
            // Soft delete: the row stays, flagged deleted and detached from its application.
            instance.setDeleted(true);
            logger.logEntityDeleted(LOG, instance);
        });
        notificationService.sendInstancesDeletedNotification(instanceIds);
    }

    @Transactional
    public void updateDiscoverySettings(Integer instanceId, DiscoveryEnabled discoveryEnabled) {
        // Going through load means an unknown id throws and the online flag is set before
        // notifying.
        Instance instance = load(instanceId);
        instance.setDiscoveryEnabled(discoveryEnabled);
        notificationService.sendNotification(instance, NotificationType.INSTANCE_DISCOVERY_UPDATED);
        logger.logEntityUpdated(LOG, instance);
    }
}
