/*
 * Runs, in list order, the injected migrations that come after the last one recorded in system
 * settings, and records each name as it completes.
 */
package portal.core.migration;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import portal.domain.systemsetting.SystemSettingService;

@Service
class MigrationService {
	
	@Autowired
	List<Migration> migrations;
	@Autowired
	private SystemSettingService systemSettingService;

	public void runPendingMigrations() {
		getPendingMigrations().forEach(migration -> {
			migration.migrate();
			// The name is recorded only after migrate returns, so an exception stops the loop and
			// leaves the last successful migration as the restart point.
			this.systemSettingService.updateLatestMigration(migration.getName());
		});
	}
	
	private List<Migration> getPendingMigrations() {
		Optional<String> optionalLatestMigration = systemSettingService.getLatestMigration();
		
		if(optionalLatestMigration.isPresent()) {
			List<String> names = migrations.stream().map(Migration::getName).toList();
			// If the recorded name is not in the list, indexOf gives -1 and every migration runs;
			// with [A, B, C] and latest B, only C runs.
			return migrations.subList(names.indexOf(optionalLatestMigration.get()) + 1, migrations.size());
		} else {
			return migrations;
		}
	}
}
