/*
 * Periodically removes offline agent instances on a cron schedule, only when the auto-purge
 * property is "true" and the test profile is inactive. In multi-tenant mode it switches the tenant
 * context to each tenant id in turn before purging, so the purge runs once per tenant; otherwise
 * it purges once in the current context.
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

import portal.domain.instance.InstanceService;
import portal.domain.multitenancy.MultiTenancyService;

@Component
@Profile("!test")
@ConditionalOnProperty(name = "portal.agent.autoPurge.enabled", havingValue = "true")
public class AgentPurgeTask {

    private static final Logger LOG = LoggerFactory.getLogger(AgentPurgeTask.class);

    @Autowired
    private InstanceService instanceService;

    @Autowired
    private MultiTenancyService multiTenancyService;

    @Scheduled(cron = "${portal.agent.autoPurge.time}")
    @SchedulerLock(name = "purgeOfflineInstances")
    public void purgeOfflineInstances() {
        LOG.info("Running Agent purge task");
        if (multiTenancyService.isMultiTenantMode()) {
            multiTenancyService.getAllTenantIds().forEach(tenantId -> {
                // The tenant is set before the call so the purge below runs for this tenant.
                multiTenancyService.setTenantByTenantIdStr(Optional.of(tenantId));
                try {
                    instanceService.purgeOfflineInstances();
                } catch (Exception ex) {
                    LOG.warn("Error purging Agents", ex);
                }
            });
        } else {
            instanceService.purgeOfflineInstances();
        }
    }
}
