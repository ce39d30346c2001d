/*
 * Creates alerts from event chains and serves alert listings. generateAlerts walks every severity.
 * For each one with an enabled, due setting, it asks the report repository for that severity's
 * event chains since the setting's last run. It saves an alert for each chain that reaches the
 * threshold and belongs to a usable instance, and sends a notification per alert. Listing and
 * counting first narrow the filter to the caller's teams when the caller lacks the events-view
 * permission, then delegate to the repository.
 */
package portal.domain.event.alert;

import armrlang.api.core.ArmrSeverity;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import portal.core.auth.JwtAuthenticatedSession;
import portal.domain.BaseCrudService;
import portal.domain.application.Application;
import portal.domain.event.ElasticsearchEvent;
import portal.domain.event.EventFilter;
import portal.domain.event.alert.setting.EventAlertSetting;
import portal.domain.event.alert.setting.EventAlertSettingRepository;
import portal.domain.instance.Instance;
import portal.domain.instance.InstanceRepository;
import portal.domain.notification.NotificationService;
import portal.domain.report.ElasticsearchEventReportRepository;
import portal.domain.report.EventChain;
import portal.domain.useraccount.Permission;

@Service
@Transactional
public class EventAlertService extends
        BaseCrudService<EventAlert, EventAlert, EventAlertRepository> {
    /**
     * Slack subtracted from the due time, so a run that starts a few seconds early still counts as
     * due.
     */
    private static final int TASK_BUFFER_IN_SECONDS = 5;
    private static final Logger LOG = LoggerFactory.getLogger(EventAlertService.class);
    /**
     * At most 10,000 chains are read per severity per run, and only this first page is processed.
     */
    private static final Pageable ALERT_PAGINATION = PageRequest.of(0, 10_000);

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private ElasticsearchEventReportRepository reportRepository;

    @Autowired
    private InstanceRepository instanceRepository;

    @Autowired
    private EventAlertSettingRepository eventAlertSettingRepository;

    public void generateAlerts() {
        for (ArmrSeverity severity : ArmrSeverity.values()) {
            // Settings are keyed by severity; a severity with no stored setting is skipped.
            Optional<EventAlertSetting> setting = eventAlertSettingRepository.findById(severity);
            if (setting.isPresent() &&
                    setting.get().isEnabled() && isDueToProcess(setting.get())) {
                generateAlertForSeverity(severity, setting.get());
            }
        }
    }

    /**
     * Due when there has been no run yet, or when now is past lastRun plus the interval minus the
     * buffer. Example: a lastRun of 12:00 with a 10 minute interval becomes due after 12:09:55.
     */
    boolean isDueToProcess(EventAlertSetting setting) {
        return setting.getLastRun() == null ||
                setting.getLastRun()
                        .plusMinutes(setting.getIntervalInMinutes())
                        .minusSeconds(TASK_BUFFER_IN_SECONDS)
                        .isBefore(ZonedDateTime.now());
    }

    private void generateAlertForSeverity(ArmrSeverity severity, EventAlertSetting setting) {
        LOG.debug("generating alerts for " + setting);
        ZonedDateTime now = ZonedDateTime.now();
        // The window starts at the last run so consecutive runs cover adjacent spans; on the first
        // run it reaches back one interval.
        ZonedDateTime start = setting.getLastRun() != null ? setting.getLastRun() : now.minusMinutes(setting.getIntervalInMinutes());

        EventFilter filter = new EventFilter();
        filter.setFromDateTime(start);
        filter.setToDateTime(now);
        filter.setSeverity(severity);

        Page<EventChain> chains = Page.empty();
        try {
            chains = reportRepository.getEventChainReport(filter, ALERT_PAGINATION);
            // lastRun advances only when the chains were fetched. After an IO failure chains stays
            // empty, nothing is created, and the next run starts again from the old lastRun.
            setting.setLastRun(now);
        } catch (IOException ioException) {
            LOG.warn("Error retrieving chains for event alerts", ioException);
            notificationService.sendEventAlertErrorNotification(setting, ioException.getMessage());
        }

        if (chains.getTotalElements() == 0) {
            return;
        }

        // Per-run cache of instance lookups by node id, failed ones included, so each id reaches
        // the database at most once per run.
        HashMap<Integer, Optional<Instance>> instanceCache = new HashMap<>();
        for (EventChain chain : chains) {
            // Chains without metadata, or with fewer events than the setting's threshold, raise no
            // alert.
            if (chain.getEvent().getMetadata() == null || chain.getCount() < setting.getThreshold()) {
                continue;
            }
            Optional<Instance> optionalInstance = retrieveInstance(chain.getEvent().getNodeId(), instanceCache);
            if (optionalInstance.isEmpty()) {
                continue;
            }
            Instance instance = optionalInstance.get();
            final ElasticsearchEvent chainEvent = chain.getEvent();
            // Every alert in this run gets the whole queried window as its start and end, not the
            // times of its own chain.
            final EventAlert alert = repository.save(new EventAlert(
                    instance,
                    chainEvent.getMod(),
                    chainEvent.getRule(),
                    chainEvent.getMetadata().getAction().orElse(null),
                    chainEvent.getSeverity(),
                    start,
                    now,
                    chain.getCount().intValue()));
            notificationService.sendEventAlertNotification(alert, severity, setting.getMethods());
            LOG.debug("created alert for " + setting.getSeverity());
        }

        LOG.debug("done generating alerts for " + setting.getSeverity());
    }

    /**
     * Looks up an instance by id and caches the outcome. An instance that is missing, has no
     * application, or belongs to an application without a policy is logged and cached as empty, so
     * the caller skips it.
     */
    Optional<Instance> retrieveInstance(int instanceId, Map<Integer, Optional<Instance>> instanceCache) {
        Optional<Instance> optionalInstance = instanceCache.get(instanceId);
        if (optionalInstance != null) {
            return optionalInstance;
        }
        optionalInstance = instanceRepository.findByIdWithApplicationAndPolicyAndRulesFile(instanceId);
        if (optionalInstance.isEmpty()
        ) {
            LOG.error(String.format("Record with id '%d' doesn't exist.", instanceId));
        } else {
            Instance instance = optionalInstance.get();
            if (instance.getApplication() == null) {
                LOG.error(String.format("Instance '%d' is not assigned to an application yet.",
                        instance.getId()));
                optionalInstance = Optional.empty();
            } else {
                Application application = instance.getApplication();
                if (application.getPolicy() == null) {
                    LOG.error(String.format("Application '%d' does not contain a Policy.",
                            application.getId()));
                    optionalInstance = Optional.empty();
                }
            }
        }
        instanceCache.put(instanceId, optionalInstance);
        return optionalInstance;
    }

    public Page<EventAlert> loadPage(EventAlertFilter filter, Pageable pageable) {
        maybeFilterByTeams(filter);
        return repository.findPageByFilter(filter, pageable);
    }

    /**
     * Users lacking EVENTS_VIEW are limited to their own teams, which overwrites any team ids sent
     * in the request. With no current session the filter is left as given.
     */
    private void maybeFilterByTeams(EventAlertFilter filter) {
        Optional<JwtAuthenticatedSession> userSession = auditorService.getCurrentAuditor();
        if (userSession.isPresent() && !userSession.get().getUserAccount().hasPermission(Permission.EVENTS_VIEW)) {
            filter.setTeamIds(userSession.get().getUserAccount().getTeamIds());
        }
    }

    /**
     * Applies the same team scoping as loadPage, so counts agree with the listed pages.
     */
    public long count(final EventAlertFilter filter) {
        maybeFilterByTeams(filter);
        return repository.count(filter);
    }
}
