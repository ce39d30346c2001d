/*
 * Deletes old event indices on a cron schedule, enabled by the event purge property outside the
 * test profile, and held to one node at a time by a named lock. The retention period in days comes
 * from the stored PURGE_INTERVAL_DAYS system setting. The setting is read on every run and, in
 * multi-tenant mode, once per tenant after that tenant's context is set. A missing setting skips
 * purging.
 */
package portal.core.scheduled;

import java.io.IOException;
import java.util.Optional;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import portal.domain.event.ElasticsearchEventRepository;
import portal.domain.multitenancy.MultiTenancyService;
import portal.domain.systemsetting.SystemSetting;
import portal.domain.systemsetting.SystemSettingCode;
import portal.domain.systemsetting.SystemSettingRepository;

@Component
@Profile("!test")
@ConditionalOnProperty(name = "portal.event.purge.enabled", havingValue = "true")
public class EventPurgeTask {

    private static final Logger LOG = LoggerFactory.getLogger(EventPurgeTask.class);

    @Autowired
    private SystemSettingRepository systemSettingRepository;

    @Autowired
    private ElasticsearchEventRepository eventRepository;

    @Autowired
    private MultiTenancyService multiTenancyService;

    @Scheduled(cron = "${portal.event.purge.time}")
    @SchedulerLock(name = "purgeEvents")
    public void purgeEvents() throws IOException {
        LOG.info("Running event purge task");
        if (multiTenancyService.isMultiTenantMode()) {
            multiTenancyService.getAllTenantIds().forEach(tenantId -> {
                multiTenancyService.setTenantByTenantIdStr(Optional.of(tenantId));
                try {
                    runEventPurge();
                } catch (Exception ex) {
                    LOG.warn("Error purging events", ex);
                }
            });
        } else {
            runEventPurge();
        }
    }

    private void runEventPurge() throws IOException {
        Optional<SystemSetting> purgeIntervalSetting = systemSettingRepository.findById(SystemSettingCode.PURGE_INTERVAL_DAYS);
        // An absent setting row and a null value both count as purging not configured, and the
        // method returns without touching the indices.
        if (purgeIntervalSetting.isEmpty() || purgeIntervalSetting.get().getValue() == null) {
            LOG.info("Event purging is not configured");
            return;
        }

        // The value is stored as text, e.g. "30" becomes 30 days. A non-numeric value throws
        // NumberFormatException, which the per-tenant catch logs but which escapes in
        // single-tenant mode.
        int purgeIntervalDays = Integer.parseInt(purgeIntervalSetting.get().getValue());
        eventRepository.purgeEventIndices(purgeIntervalDays);
    }
}
