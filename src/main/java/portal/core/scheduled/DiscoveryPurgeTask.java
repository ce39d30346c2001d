/*
 * Purges stored discovery data on a cron schedule, enabled by the discovery purge property and
 * switched off under the test profile. A named scheduler lock keeps the run to one node at a time.
 * In multi-tenant mode the tenant context is set for each tenant id before the purge helper runs,
 * and a failure for one tenant is logged without stopping the rest.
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

import portal.domain.discovery.ElasticsearchDiscoveryRepository;
import portal.domain.multitenancy.MultiTenancyService;

@Component
@Profile("!test")
@ConditionalOnProperty(name = "portal.discovery.purge.enabled", havingValue = "true")
public class DiscoveryPurgeTask {

    private static final Logger LOG = LoggerFactory.getLogger(DiscoveryPurgeTask.class);

    @Autowired
    private ElasticsearchDiscoveryRepository discoveryRepository;

    @Autowired
    private MultiTenancyService multiTenancyService;

    @Scheduled(cron = "${portal.discovery.purge.time}")
    @SchedulerLock(name = "purgeDiscovery")
    public void purgeDiscovery() throws IOException {
        LOG.info("Running discovery purge task");

        if (multiTenancyService.isMultiTenantMode()) {
            multiTenancyService.getAllTenantIds().forEach(tenantId -> {
                multiTenancyService.setTenantByTenantIdStr(Optional.of(tenantId));
                try {
                    runDiscoveryPurge();
                } catch (Exception ex) {
                    LOG.warn("Error purging discovery", ex);
                }
            });
        } else {
            // In single-tenant mode an IOException or any other failure is not caught here and
            // leaves the scheduled method.
            runDiscoveryPurge();
        }
    }

    private void runDiscoveryPurge() throws IOException {
        discoveryRepository.purgeDiscovery();
    }
}
