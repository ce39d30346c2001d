/*
 * Generates event alerts by polling at a fixed rate, with the first run one interval after
 * startup, when the alert property is "true" outside the test profile. A named scheduler lock
 * stops two nodes from polling at once. In multi-tenant mode, alerts are generated tenant by
 * tenant after the tenant context is switched.
 */
package portal.core.scheduled;

import java.util.Optional;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import portal.domain.event.alert.EventAlertService;
import portal.domain.multitenancy.MultiTenancyService;

@Component
@Profile("!test")
@ConditionalOnProperty(name = "portal.event.alert.enabled", havingValue = "true")
public class EventAlertingTask {

    private static final Logger LOG = LoggerFactory.getLogger(EventAlertingTask.class);

    @Autowired
    private EventAlertService eventAlertService;

    @Autowired
    private MultiTenancyService multiTenancyService;

    @Scheduled(fixedRateString = "${portal.event.alert.poll.interval}",
            initialDelayString = "${portal.event.alert.poll.interval}")
    @SchedulerLock(name = "eventAlerts")
    public void generateEventAlerts() {
        LOG.debug("Running event alerts task");

        if (multiTenancyService.isMultiTenantMode()) {
            multiTenancyService.getAllTenantIds().forEach(tenantId -> {
                multiTenancyService.setTenantByTenantIdStr(Optional.of(tenantId));
                try {
                    eventAlertService.generateAlerts();
                } catch (Exception ex) {
                    LOG.warn("Error generating alerts", ex);
                }
            });
        } else {
            // In single-tenant mode an exception propagates out of the scheduled method uncaught.
            eventAlertService.generateAlerts();
        }
    }
}
