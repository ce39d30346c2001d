/*
 * On each context refresh outside the test profile, runs pending migrations either once or once
 * per tenant. In multi-tenant mode it sets the current tenant before each run.
 */
package portal.core.migration;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import portal.domain.multitenancy.MultiTenancyService;

@Component
@Profile("!test")
class MigrationTask {

	private static final Logger LOG = LoggerFactory.getLogger(MigrationTask.class);
	
	@Autowired
	private MultiTenancyService multiTenancyService;
	@Autowired
	private MigrationService migrationService;
	
	/**
	 * ContextRefreshedEvent can fire more than once, for example for child contexts, and each time
	 * pending migrations are checked again.
	 */
	@EventListener(ContextRefreshedEvent.class)
	public void runMigrations() {
		LOG.info("Running migrations");
		
		if (multiTenancyService.isMultiTenantMode()) {
			
			multiTenancyService.getAllTenantIds().forEach(tenantId -> {
				multiTenancyService.setTenantByTenantIdStr(Optional.of(tenantId));
				// A failure for one tenant is logged, and the remaining tenants are still
				// migrated.
				try {
					migrationService.runPendingMigrations();
					LOG.debug("done");
				} catch (Exception ex) {
					LOG.warn("Error running migrations", ex);
				}
			});
		} else {
			// In single-tenant mode an exception is not caught here and propagates out of the
			// listener.
			migrationService.runPendingMigrations();
			LOG.info("done");
		}
	}
}
