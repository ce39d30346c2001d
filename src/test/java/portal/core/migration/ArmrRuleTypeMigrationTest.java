/*
 * Integration tests for MigrationService.runPendingMigrations and the LATEST_MIGRATION system
 * setting, which records the last migration run. The first test builds a policy and a mod through
 * the API, clears the rule types, and checks that they are filled only while no migration is
 * recorded. The second swaps in a migration list with an added test migration and checks that only
 * the migration after the recorded one runs. Both keep the original setting and restore it in
 * finally, because the database is shared with other tests.
 */
package portal.core.migration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import portal.ApiTestSupport;
import portal.domain.rule.ArmrRuleRepository;
import portal.domain.rule.ArmrRuleSummary;
import portal.domain.rule.ruleswizard.RulesWizardType;
import portal.domain.systemsetting.SystemSetting;
import portal.domain.systemsetting.SystemSettingCode;
import portal.domain.systemsetting.SystemSettingRepository;
import portal.domain.systemsetting.SystemSettingType;

class ArmrRuleTypeMigrationTest extends ApiTestSupport {

    @Autowired
    private MigrationService migrationService;

    @Autowired
    private ArmrRuleRepository ruleRepository;

    @Autowired
    private SystemSettingRepository settingRepository;

    /** What MigrationTask runs at start: the rule types are filled only while no migration is recorded. */
    @Test
    void fillsMissingRuleTypesOnlyWhenNoMigrationIsRecorded() throws Exception {
        // A nanosecond suffix keeps policy and mod names distinct between runs against the same
        // database.
        String token = adminToken(), u = "-" + System.nanoTime();
        int policy = read(call(token, post("/api/policies"), Map.of("name", "Mig" + u))).get("id").asInt();
        // The mod holds one http rule with authenticate: true and one dns rule. The first
        // assertion expects them typed SESSION_FIXATION and DNS.
        String content = "app \"m\" {version: 1.2 http \"x\" {io: request authenticate: true action: {type: detect,"
                + " severity: low}} dns \"d\" {lookup: \"0.0.0.0\" action: {type: detect, severity: low}}}";
        // The mods endpoint takes a list, and the new mod's id is read from the first entry of the
        // response.
        int modId = read(call(token, post("/api/policies/" + policy + "/mods"),
                List.of(Map.of("modName", "Mig" + u, "enabled", true, "content", content)))).at("/mods/0/mod/id").asInt();
        var saved = settingRepository.findById(SystemSettingCode.LATEST_MIGRATION);
        try {
            // Removing the record is what lets the migration run. The types are cleared
            // afterwards, so the migration has something to fill.
            settingRepository.deleteById(SystemSettingCode.LATEST_MIGRATION);
            clearTypes(modId);
            migrationService.runPendingMigrations();
            assertThat(ruleRepository.findAllByModIdAndDeletedFalse(modId)).extracting(ArmrRuleSummary::getRuleType)
                    .containsExactlyInAnyOrder(RulesWizardType.SESSION_FIXATION, RulesWizardType.DNS);
            // After the run, the record names ArmrRuleTypeMigration.
            assertThat(settingRepository.findById(SystemSettingCode.LATEST_MIGRATION).orElseThrow().getValue())
                    .isEqualTo("ArmrRuleTypeMigration");

            // Second pass: the record is now present, so the cleared types must stay null, which
            // shows the migration was skipped.
            clearTypes(modId);
            migrationService.runPendingMigrations();
            assertThat(ruleRepository.findAllByModIdAndDeletedFalse(modId)).extracting(ArmrRuleSummary::getRuleType)
                    .containsOnlyNulls();
        } finally {
            // Deletes the setting, then re-saves the original row if there was one, so other tests
            // see the setting exactly as before.
            settingRepository.deleteById(SystemSettingCode.LATEST_MIGRATION);
            saved.ifPresent(settingRepository::save);
        }
    }

    /** A migration added after the recorded one runs at the next start, and the recorded one does not run again. */
    @Test
    void runsTheMigrationsAddedAfterTheRecordedOne() {
        List<String> ran = new ArrayList<>();
        // Adds its own name to ran when executed, so the test can tell which migrations actually
        // ran.
        Migration added = new Migration() {
            public void migrate() { ran.add(getName()); }
            public String getName() { return "AddedMigration"; }
        };
        // The migrations field is swapped directly, so the original list is kept here to be
        // restored in finally.
        List<Migration> given = migrationService.migrations;
        var saved = settingRepository.findById(SystemSettingCode.LATEST_MIGRATION);
        try {
            // Recording the first migration as latest leaves only the added one pending. It alone
            // must run and then become the new record.
            migrationService.migrations = List.of(given.get(0), added);
            settingRepository.save(new SystemSetting(SystemSettingCode.LATEST_MIGRATION, given.get(0).getName(),
                    SystemSettingType.MIGRATION));
            migrationService.runPendingMigrations();
            assertThat(ran).containsExactly("AddedMigration");
            assertThat(settingRepository.findById(SystemSettingCode.LATEST_MIGRATION).orElseThrow().getValue())
                    .isEqualTo("AddedMigration");
        } finally {
            migrationService.migrations = given;
            settingRepository.deleteById(SystemSettingCode.LATEST_MIGRATION);
            saved.ifPresent(settingRepository::save);
        }
    }

    /**
     * Sets the rule type of every non-deleted rule of the mod to null and saves them, which is the
     * state the migration fills in.
     */
    private void clearTypes(int modId) {
        List<ArmrRuleSummary> rules = ruleRepository.findAllByModIdAndDeletedFalse(modId);
        rules.forEach(rule -> rule.setRuleType(null));
        ruleRepository.saveAll(rules);
    }
}
