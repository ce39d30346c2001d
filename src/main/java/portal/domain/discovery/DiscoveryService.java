/*
 * Serves discovered-endpoint reads and discovery setting changes, sitting between callers and the
 * Elasticsearch repository, the system settings and the application repository. Most endpoint
 * reads first run filterByTeamApplications, which narrows the filter to the current user's team
 * applications unless the user may view all applications, and then pass the filter on to the
 * repository. Setting changes write the new global or per-application discovery state and then
 * send a notification describing the change. The class-level @Transactional annotation wraps each
 * public method in a transaction.
 */
package portal.domain.discovery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import portal.domain.application.Application;
import portal.domain.application.ApplicationRepository;
import portal.domain.application.ApplicationService;
import portal.domain.notification.NotificationService;
import portal.domain.notification.NotificationType;
import portal.domain.systemsetting.SystemSettingService;
import portal.domain.useraccount.AuditorService;
import portal.domain.useraccount.Permission;
import portal.domain.useraccount.UserAccount;

@Service
@Transactional
public class DiscoveryService {

    private static final Logger LOG = LoggerFactory.getLogger(DiscoveryService.class);

    @Autowired
    private ElasticsearchDiscoveryRepository discoveryRepository;
    @Autowired
    private ApplicationRepository applicationRepository;
    @Autowired
    private SystemSettingService systemSettingService;
    @Autowired
    private NotificationService notificationService;
    @Autowired
    private ApplicationService applicationService;
    @Autowired
    private AuditorService auditorService;

    /**
     * The filter passed in is changed in place: for users without APPLICATIONS_VIEW, its
     * application ids are overwritten before the query runs.
     */
    public Page<DiscoveredEndpoint> search(final DiscoveryFilter filter, final Pageable pageable) throws IOException {
        filterByTeamApplications(filter);
        return discoveryRepository.search(filter, pageable);
    }

    private void filterByTeamApplications(final DiscoveryFilter filter) {
        // Calls get() on the current auditor, so a call with no auditor present throws
        // NoSuchElementException instead of running the query.
        final UserAccount user = auditorService.getCurrentAuditor().get().getUserAccount();
        // Users holding APPLICATIONS_VIEW leave the filter exactly as the caller built it.
        if (user.hasPermission(Permission.APPLICATIONS_VIEW)) {
            return;
        }
        final List<Integer> applicationIds = applicationService.getTeamApplicationsForUser(user)
                .stream()
                .map(Application::getId)
                .toList();
        filter.setApplicationIds(applicationIds);
    }

    public List<DiscoveredEndpoint> getAllUniqueEndpoints() throws IOException {
        final DiscoveryFilter filter = new DiscoveryFilter();
        filterByTeamApplications(filter);
        return discoveryRepository.getAllUniqueEndpoints(filter);
    }

    /**
     * Builds its filter from the single application id only and does not call
     * filterByTeamApplications, so the current user's team membership plays no part in this
     * result.
     */
    public List<DiscoveredEndpoint> getUniqueEndpointsByApplicationId(final int applicationId) throws IOException {
        final DiscoveryFilter filter = new DiscoveryFilter();
        filter.setApplicationId(applicationId);
        return discoveryRepository.getAllUniqueEndpoints(filter);
    }

    // Note that these counts are approximate.
    // The calculations are done by ElasticSearch's cardinality aggregation.
    public long countUniqueEndpoints() throws IOException {
        final DiscoveryFilter filter = new DiscoveryFilter();
        filterByTeamApplications(filter);
        return discoveryRepository.countUniqueEndpoints(filter);
    }

    public DiscoverySettings getSettings() {
        final DiscoverySettings discoverySettings = new DiscoverySettings();
        discoverySettings.setDiscoveryEnabled(systemSettingService.loadAgentSettings().getDiscoveryEnabled());
        return discoverySettings;
    }

    public void updateSettings(final DiscoverySettings discoverySettings) {
        LOG.debug("Updating discovery settings request: " + discoverySettings);
        final DiscoveryEnabled existingDiscovery = systemSettingService.loadAgentSettings().getDiscoveryEnabled();
        // Only a real change of state writes the setting and sends a notification; resubmitting
        // the current value does nothing beyond the debug log. Comparing with != is an identity
        // check, which holds for enum constants.
        if (discoverySettings.getDiscoveryEnabled() != existingDiscovery) {
            systemSettingService.updateDiscoverySettings(discoverySettings.getDiscoveryEnabled());
            notificationService.sendDiscoveryUpdatedNotification(
                discoverySettings.getDiscoveryEnabled().equals(DiscoveryEnabled.ENABLED)
                    ? NotificationType.DISCOVERY_ENABLED
                    : NotificationType.DISCOVERY_DISABLED
            );
        }
    }

    public void updateApplications(final DiscoveryApplicationSettings discoveryApplicationsRequest) {
        LOG.debug("Updating discovery applications request: " + discoveryApplicationsRequest);
        // Enabling and disabling are handled independently and in this order, so an id present in
        // both lists is first enabled and then disabled, ends up DISABLED, and appears in both
        // notifications.
        if (!CollectionUtils.isEmpty(discoveryApplicationsRequest.getApplicationIdsToEnable())) {
            final List<Application> enabledApplications = new ArrayList<>();
            // Ids that match no application, or only deleted ones, are dropped by the query, so
            // they are neither changed nor listed; if none match, the notification is still sent
            // with an empty list.
            applicationRepository.findAllByIdInAndDeletedFalse(discoveryApplicationsRequest.getApplicationIdsToEnable())
                .forEach(application -> {
                    application.setDiscoveryEnabled(DiscoveryEnabled.ENABLED);
                    enabledApplications.add(application);
                });
            notificationService.sendDiscoveryApplicationsUpdatedNotification(
                enabledApplications, NotificationType.DISCOVERY_APPLICATIONS_ENABLED
            );
        }
        if (!CollectionUtils.isEmpty(discoveryApplicationsRequest.getApplicationIdsToDisable())) {
            final List<Application> disabledApplications = new ArrayList<>();
            applicationRepository.findAllByIdInAndDeletedFalse(discoveryApplicationsRequest.getApplicationIdsToDisable())
                .forEach(application -> {
                    application.setDiscoveryEnabled(DiscoveryEnabled.DISABLED);
                    disabledApplications.add(application);
                });
            notificationService.sendDiscoveryApplicationsUpdatedNotification(
                disabledApplications, NotificationType.DISCOVERY_APPLICATIONS_DISABLED
            );
        }
    }
}
