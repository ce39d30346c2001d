/*
 * Reads and writes groups of settings stored as string rows, each keyed by a SystemSettingCode and
 * tagged with a SystemSettingType, and turns them into typed settings objects. Load methods fetch
 * every row of one type through mapSettingValues into a code-to-string map and parse the strings.
 * Update methods fetch the row objects through mapSettings and call setValue on them, calling save
 * only for codes with no row yet. Most updates then record the change through a per-type
 * UserActionLogger. Three property values, the tenancy flag, the theme and a default batch size,
 * feed the LDAP, UI and agent settings.
 */
package portal.domain.systemsetting;

import static portal.domain.systemsetting.SystemSettingCode.*;
import static portal.domain.systemsetting.SystemSettingType.*;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.info.BuildProperties;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import portal.domain.UserActionLogger;
import portal.domain.discovery.DiscoveryEnabled;
import portal.domain.login.LdapService;

/**
 * With the class-level transaction, an update that throws partway through, such as a
 * NullPointerException on a missing row, rolls back every row already changed in that call.
 */
@Service
@Transactional
public class SystemSettingService {

    private static final Logger LOG = LoggerFactory.getLogger(SystemSettingService.class);

    @Autowired
    private SystemSettingRepository systemSettingRepository;

    @Autowired
    private LdapService ldapService;

    @Autowired
    private UserActionLogger<McAddressSettings> mcAddressLogger;

    @Autowired
    private UserActionLogger<SecuritySettings> securitySettingsLogger;

    @Autowired
    private UserActionLogger<MailServerSettings> mailServerLogger;

    @Autowired
    private UserActionLogger<LdapServerSettings> ldapServerLogger;

    @Autowired
    private UserActionLogger<SamlSettings> samlSettingsLogger;

    @Autowired
    private BuildProperties buildProperties;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * When true, loadLdapSettings returns LdapServerSettings.EMPTY without reading the repository
     * or asking LdapService for its host.
     */
    @Value("${portal.multitenancy.enabled}")
    private boolean isMultiTenantMode;

    /**
     * The #{null} default leaves theme null when the property is not set; it is passed unchanged
     * into UiConfigSettings.
     */
    @Value("${portal.theme:#{null}}")
    private String theme;

    /**
     * Used only when the AGENT rows have no EVENTS_BATCH_SIZE value or that value is null.
     */
    @Value("${portal.agent.settings.eventsBatchSize}")
    int defaultEventsBatchSize;

    /**
     * All four codes are required: a missing port row makes Integer.valueOf(null) throw
     * NumberFormatException, while a missing host simply yields null. A stored LB_UI_PORT of
     * "8443" becomes 8443.
     */
    public McAddressSettings loadMcAddressSettings() {
        Map<SystemSettingCode, String> valuesMap = mapSettingValues(MC_ADDRESS);

        return new McAddressSettings(valuesMap.get(LB_UI_HOST),
                Integer.valueOf(valuesMap.get(LB_UI_PORT)),
                valuesMap.get(LB_AGENT_HOST),
                Integer.valueOf(valuesMap.get(LB_AGENT_PORT)));
    }

    /**
     * If two rows share a code, the later one wins. A row whose value is null maps to null, which
     * looks the same to callers as an absent row. No rows gives an empty map.
     */
    private Map<SystemSettingCode, String> mapSettingValues(SystemSettingType type) {
        Map<SystemSettingCode, String> valuesMap = new HashMap<>();
        systemSettingRepository.findByType(type)
                .forEach(setting -> valuesMap.put(setting.getId(), setting.getValue()));
        return valuesMap;
    }

    /**
     * Every one of the four rows must already exist, or existing.get returns null and setValue
     * throws. Existing rows are changed in place with no save call, and the argument is returned
     * as given rather than reloaded.
     */
    public McAddressSettings updateMcAddressSettings(McAddressSettings updated) {
        Map<SystemSettingCode, SystemSetting> existing = mapSettings(SystemSettingType.MC_ADDRESS);

        existing.get(LB_UI_HOST).setValue(updated.getLbUiHost());
        existing.get(LB_UI_PORT).setValue(updated.getLbUiPort().toString());
        existing.get(LB_AGENT_HOST).setValue(updated.getLbAgentHost());
        existing.get(LB_AGENT_PORT).setValue(updated.getLbAgentPort().toString());

        mcAddressLogger.logEntityUpdated(LOG, updated);
        return updated;
    }

    /**
     * Keeps the row objects instead of their values so that callers can change them in place with
     * setValue.
     */
    private Map<SystemSettingCode, SystemSetting> mapSettings(SystemSettingType type) {
        List<SystemSetting> settings = systemSettingRepository.findByType(type);
        Map<SystemSettingCode, SystemSetting> settingsMap = new HashMap<>();
        settings.forEach(setting -> settingsMap.put(setting.getId(), setting));
        return settingsMap;
    }

    /**
     * The validation type and minimum length are strict: a missing value makes valueOf throw. The
     * boolean flags read as false when absent, because Boolean.valueOf(null) returns false. The
     * remaining integers may be absent and become null.
     */
    public SecuritySettings loadSecuritySettings() {
        Map<SystemSettingCode, String> valuesMap = mapSettingValues(SystemSettingType.SECURITY);
        PasswordValidation passwordValidation =
                new PasswordValidation(PasswordValidationType.valueOf(valuesMap.get(PASS_VALIDATION_TYPE)),
                        Integer.valueOf(valuesMap.get(PASS_MIN_LENGTH)),
                        Boolean.valueOf(valuesMap.get(PASS_UPPERCASE_REQUIRED)),
                        Boolean.valueOf(valuesMap.get(PASS_LOWERCASE_REQUIRED)),
                        Boolean.valueOf(valuesMap.get(PASS_NUMERIC_REQUIRED)),
                        Boolean.valueOf(valuesMap.get(PASS_SPECIAL_REQUIRED)));
        // The regular expression is set after construction and may be null if no row holds it.
        passwordValidation.setPasswordRegEx(valuesMap.get(PASS_REG_EX));
        SecuritySettings.Builder securitySettingsBuilder = new SecuritySettings.Builder(passwordValidation);
        securitySettingsBuilder.with(builder -> {
            builder.passwordExpirationPeriod = parseNullableInteger(PASS_EXP_PERIOD, valuesMap);
            builder.passwordExpirationReminderPeriod = parseNullableInteger(PASS_EXP_REMINDER_PERIOD, valuesMap);
            builder.uniquePasswordHistoryCount = parseNullableInteger(PASS_UNIQUE_HISTORY_COUNT, valuesMap);
            builder.absoluteTokenTimeoutPeriod = parseNullableInteger(TOKEN_ABS_TIMEOUT_PERIOD, valuesMap);
            builder.idleTokenTimeoutPeriod = parseNullableInteger(TOKEN_IDLE_TIMEOUT_PERIOD, valuesMap);
            // Enabled reads as false when absent. Attempts and lockout come back null after
            // updateSecuritySettings has saved a disabled state, because that method clears both
            // rows.
            builder.loginProtection = new LoginProtection(Boolean.valueOf(valuesMap.get(LOGIN_PROTECTION_ENABLED)),
                    parseNullableInteger(LOGIN_PROTECTION_ATTEMPTS, valuesMap),
                    parseNullableInteger(LOGIN_PROTECTION_LOCKOUT, valuesMap)
                    );
            builder.mfaEnabled = Boolean.valueOf(valuesMap.get(MFA_ENABLED));
        });
        return securitySettingsBuilder.build();
    }

    /**
     * Maps an absent or null value to null. "30" gives 30, while "" or "abc" throws
     * NumberFormatException.
     */
    private Integer parseNullableInteger(SystemSettingCode id, Map<SystemSettingCode, String> valuesMap) {
        String setting = valuesMap.get(id);
        return setting != null ? Integer.valueOf(setting) : null;
    }

    /**
     * Every SECURITY code must already have a row. The two token timeouts, the validation fields
     * and the login-protection enabled flag must be non-null, or toString and unboxing throw. Only
     * the three values written through setNullableInteger may be null.
     */
    public SecuritySettings updateSecuritySettings(SecuritySettings updated) {
        Map<SystemSettingCode, SystemSetting> existing = mapSettings(SystemSettingType.SECURITY);
        setNullableInteger(updated.getPasswordExpirationPeriod(), PASS_EXP_PERIOD, existing);
        setNullableInteger(updated.getPasswordExpirationReminderPeriod(), PASS_EXP_REMINDER_PERIOD, existing);
        setNullableInteger(updated.getUniquePasswordHistoryCount(), PASS_UNIQUE_HISTORY_COUNT, existing);
        existing.get(PASS_VALIDATION_TYPE).setValue(updated.getPasswordValidation().getPasswordValidationType().toString());
        existing.get(PASS_MIN_LENGTH).setValue(updated.getPasswordValidation().getMinPasswordLength().toString());
        existing.get(PASS_UPPERCASE_REQUIRED).setValue(updated.getPasswordValidation().getPasswordUppercaseRequired().toString());
        existing.get(PASS_LOWERCASE_REQUIRED).setValue(updated.getPasswordValidation().getPasswordLowercaseRequired().toString());
        existing.get(PASS_NUMERIC_REQUIRED).setValue(updated.getPasswordValidation().getPasswordNumericRequired().toString());
        existing.get(PASS_SPECIAL_REQUIRED).setValue(updated.getPasswordValidation().getPasswordSpecialRequired().toString());
        existing.get(PASS_REG_EX).setValue(updated.getPasswordValidation().getPasswordRegEx());
        existing.get(TOKEN_ABS_TIMEOUT_PERIOD).setValue(updated.getAbsoluteTokenTimeoutPeriod().toString());
        existing.get(TOKEN_IDLE_TIMEOUT_PERIOD).setValue(updated.getIdleTokenTimeoutPeriod().toString());
        // When protection is off, attempts and lockout are cleared to null. A later
        // loadSecuritySettings then returns null for them instead of stale numbers.
        if (updated.getLoginProtection().isEnabled()) {
            existing.get(LOGIN_PROTECTION_ENABLED).setValue(updated.getLoginProtection().isEnabled().toString());
            existing.get(LOGIN_PROTECTION_ATTEMPTS).setValue(updated.getLoginProtection().getMaxAttempts().toString());
            existing.get(LOGIN_PROTECTION_LOCKOUT).setValue(updated.getLoginProtection().getLockoutDuration().toString());
        } else {
            existing.get(LOGIN_PROTECTION_ENABLED).setValue(updated.getLoginProtection().isEnabled().toString());
            existing.get(LOGIN_PROTECTION_ATTEMPTS).setValue(null);
            existing.get(LOGIN_PROTECTION_LOCKOUT).setValue(null);
        }
        existing.get(MFA_ENABLED).setValue(updated.isMfaEnabled().toString());

        securitySettingsLogger.logEntityUpdated(LOG, updated);
        return updated;
    }

    /**
     * Stores the decimal string of the number, or null for null. For example, 90 is stored as
     * "90". The row must exist.
     */
    private void setNullableInteger(Integer updated, SystemSettingCode id, Map<SystemSettingCode, SystemSetting> existing) {
        String updatedString = updated != null ? updated.toString() : null;
        existing.get(id).setValue(updatedString);
    }

    /**
     * An empty map, for example after deleteEmailSettings, returns the shared EMPTY instance
     * instead of a built object. A missing port becomes null rather than throwing.
     */
    public MailServerSettings loadEmailSettings() {
        Map<SystemSettingCode, String> valuesMap = mapSettingValues(SystemSettingType.EMAIL);
        if (valuesMap.isEmpty()) {
            return MailServerSettings.EMPTY;
        }
        return new MailServerSettings.Builder(valuesMap.get(EMAIL_SERVER_HOST),
                valuesMap.get(EMAIL_SERVER_PORT) == null ? null : Integer.valueOf(valuesMap.get(EMAIL_SERVER_PORT)),
                valuesMap.get(EMAIL_SERVER_FROM_ADDRESS)).with(builder -> {
                    builder.username = valuesMap.get(EMAIL_SERVER_USERNAME);
                    builder.password = valuesMap.get(EMAIL_SERVER_PASSWORD);
                    builder.fromName = valuesMap.get(EMAIL_SERVER_FROM_NAME);
                    String enabledString = valuesMap.get(EMAIL_SERVER_ENABLED);
                    // Enabled = true if the setting is absent
                    builder.enabled = enabledString == null || enabledString.equals(Boolean.TRUE.toString());
                }).build();
    }

    /**
     * Always builds a new row object and passes it to save, and does not look for a loaded row
     * first.
     */
    private void saveEmailSetting(SystemSettingCode code, String value) {
        systemSettingRepository.save(new SystemSetting(code, value, SystemSettingType.EMAIL));
    }

    /**
     * Each of the seven codes is handled on its own: an existing row is changed in place, and a
     * missing row is created through saveEmailSetting. So a partial set of rows is completed here.
     * The port and the enabled flag must be non-null, because toString is called on them.
     */
    public MailServerSettings updateEmailSettings(MailServerSettings updated) {
        Map<SystemSettingCode, SystemSetting> existing = mapSettings(SystemSettingType.EMAIL);
        SystemSetting existingHost = existing.get(EMAIL_SERVER_HOST);
        if (existingHost != null) {
            existingHost.setValue(updated.getHost());
        } else {
            saveEmailSetting(EMAIL_SERVER_HOST, updated.getHost());
        }
        SystemSetting existingPort = existing.get(EMAIL_SERVER_PORT);
        if (existingPort != null) {
            existingPort.setValue(updated.getPort().toString());
        } else {
            saveEmailSetting(EMAIL_SERVER_PORT, updated.getPort().toString());
        }
        SystemSetting existingUsername = existing.get(EMAIL_SERVER_USERNAME);
        if (existingUsername != null) {
            existingUsername.setValue(updated.getUsername());
        } else {
            saveEmailSetting(EMAIL_SERVER_USERNAME, updated.getUsername());
        }
        SystemSetting existingPassword = existing.get(EMAIL_SERVER_PASSWORD);
        if (existingPassword != null) {
            existingPassword.setValue(updated.getPassword());
        } else {
            saveEmailSetting(EMAIL_SERVER_PASSWORD, updated.getPassword());
        }
        SystemSetting existingFromName = existing.get(EMAIL_SERVER_FROM_NAME);
        if (existingFromName != null) {
            existingFromName.setValue(updated.getFromName());
        } else {
            saveEmailSetting(EMAIL_SERVER_FROM_NAME, updated.getFromName());
        }
        SystemSetting existingFromAddress = existing.get(EMAIL_SERVER_FROM_ADDRESS);
        if (existingFromAddress != null) {
            existingFromAddress.setValue(updated.getFromAddress());
        } else {
            saveEmailSetting(EMAIL_SERVER_FROM_ADDRESS, updated.getFromAddress());
        }
        SystemSetting existingEnabled = existing.get(EMAIL_SERVER_ENABLED);
        if (existingEnabled != null) {
            existingEnabled.setValue(updated.isEnabled().toString());
        } else {
            saveEmailSetting(EMAIL_SERVER_ENABLED, updated.isEnabled().toString());
        }

        mailServerLogger.logEntityUpdated(LOG, updated);
        return updated;
    }

    /**
     * Saves a fresh EMAIL_SERVER_ENABLED row holding "false" and logs a settings object that
     * carries only that flag. It then returns the reloaded stored state, so other saved mail
     * values appear in the result.
     */
    public MailServerSettings disableEmailSettings() {
        MailServerSettings updated = new MailServerSettings.Builder().with(builder -> builder.enabled = false).build();
        saveEmailSetting(EMAIL_SERVER_ENABLED, updated.isEnabled().toString());
        mailServerLogger.logEntityUpdated(LOG, updated);
        return loadEmailSettings();
    }

    /**
     * Deletes the EMAIL rows one by one, so a later loadEmailSettings finds none and returns
     * EMPTY.
     */
    public void deleteEmailSettings() {
        List<SystemSetting> settings = systemSettingRepository.findByType(EMAIL);
        settings.forEach(setting -> systemSettingRepository.delete(setting));
        mailServerLogger.logMailServerSettingsDeleted(LOG);
    }

    /**
     * In single-tenant mode, this is not read-only: the first call with no stored URL writes
     * LdapService's host as a new row.
     */
    public LdapServerSettings loadLdapSettings() {
        if (isMultiTenantMode) {
            return LdapServerSettings.EMPTY;
        } else {
            Map<SystemSettingCode, String> valuesMap = mapSettingValues(LDAP);
            LdapServerSettings settings = new LdapServerSettings();
            String url = valuesMap.get(LDAP_SERVER_URL);
            if (url != null) {
                settings.setUrl(url);
            } else {
                // No url stored in the database: take the LDAP service host and store it
                settings.setUrl(ldapService.getHost());
                saveLdapSetting(LDAP_SERVER_URL, ldapService.getHost());
            }
            return settings;
        }
    }

    /**
     * Creates an LDAP-type row for the given code and passes it to save.
     */
    private void saveLdapSetting(SystemSettingCode code, String value) {
        systemSettingRepository.save(new SystemSetting(code, value, LDAP));
    }

    /**
     * The URL row must exist, or setValue throws. In the shown code, only loadLdapSettings creates
     * that row. The new settings are stored and also pushed to LdapService before the change is
     * logged.
     */
    public LdapServerSettings updateLdapSettings(LdapServerSettings updated) {
        Map<SystemSettingCode, SystemSetting> existing = mapSettings(LDAP);
        existing.get(LDAP_SERVER_URL).setValue(updated.getUrl());
        ldapService.configureLdapServer(updated);

        ldapServerLogger.logEntityUpdated(LOG, updated);
        return updated;
    }

    /**
     * The LDAP flag is true only when the loaded URL is non-empty. Because it goes through
     * loadLdapSettings, this call can store the LDAP host as a side effect.
     */
    public UiConfigSettings loadUiConfigSettings() {
        return new UiConfigSettings(isMultiTenantMode, StringUtils.isNotEmpty(loadLdapSettings().getUrl()),
                buildProperties.get("portal.version"), theme);
    }

    /**
     * Reads the ELASTICSEARCH-type rows. When no purge value is stored, the EventSettings object
     * keeps its own default. A stored "14" becomes 14.
     */
    public EventSettings loadEventSettings() {
        Map<SystemSettingCode, String> valuesMap = mapSettingValues(ELASTICSEARCH);
        EventSettings settings = new EventSettings();
        String purgeDaysStr = valuesMap.get(PURGE_INTERVAL_DAYS);
        if (purgeDaysStr != null) {
            settings.setPurgeIntervalDays(Integer.parseInt(purgeDaysStr));
        }
        return settings;
    }

    /**
     * Sending a null interval with an existing row stores null instead of deleting the row. No
     * UserActionLogger entry is written for this change.
     */
    public EventSettings updateEventSettings(EventSettings updated) {
        Map<SystemSettingCode, SystemSetting> existing = mapSettings(ELASTICSEARCH);
        SystemSetting existingPurgeSetting = existing.get(PURGE_INTERVAL_DAYS);
        // If setting for purge interval days exists, update it.
        // If the setting was not found and the new value is not null,
        // save new value
        if (existingPurgeSetting != null) {
            existingPurgeSetting.setValue(updated.getPurgeIntervalDays() != null
                    ? updated.getPurgeIntervalDays().toString()
                    : null);
        } else if (updated.getPurgeIntervalDays() != null) {
            saveEventSetting(PURGE_INTERVAL_DAYS, updated.getPurgeIntervalDays().toString());
        }
        return updated;
    }

    /**
     * Creates an ELASTICSEARCH-type row for the given code and passes it to save.
     */
    private void saveEventSetting(SystemSettingCode code, String value) {
        systemSettingRepository.save(new SystemSetting(code, value, ELASTICSEARCH));
    }

    /**
     * The method takes no arguments, so one cache entry holds the result. Calls that go through
     * the Spring proxy reuse it rather than re-reading the rows. A batch size of "500" gives 500,
     * and an absent one gives defaultEventsBatchSize. DISCOVERY_ENABLED must be stored, or
     * valueOf(null) throws.
     */
    @Cacheable(cacheManager = "agentSettingsCacheManager", cacheNames = {"agentSettingsCache"})
    public AgentSettings loadCachedAgentSettings() {
        Map<SystemSettingCode, String> valuesMap = mapSettingValues(AGENT);
        return new AgentSettings(
            Optional.ofNullable(valuesMap.get(EVENTS_BATCH_SIZE)).map(Integer::valueOf).orElse(defaultEventsBatchSize),
            DiscoveryEnabled.valueOf(valuesMap.get(DISCOVERY_ENABLED))
        );
    }
    /**
     * Calls loadCachedAgentSettings directly on this object. With Spring's default proxy-based
     * caching, such an internal call is not intercepted, so this path reads the repository each
     * time.
     */
    public AgentSettings loadAgentSettings() {
        return loadCachedAgentSettings();
    }

    /**
     * Empty when the MIGRATION type has no LATEST_MIGRATION row or its value is null.
     */
    public Optional<String> getLatestMigration(){
        Map<SystemSettingCode, String> valuesMap = mapSettingValues(MIGRATION);
        return Optional.ofNullable(valuesMap.get(LATEST_MIGRATION));
    }

    /**
     * Updates the row in place if it exists, and otherwise saves a new MIGRATION-type row with the
     * given name.
     */
    public void updateLatestMigration(String migration) {
        Map<SystemSettingCode, SystemSetting> existing = mapSettings(MIGRATION);
        SystemSetting existingLatestMigration = existing.get(LATEST_MIGRATION);

        if (existingLatestMigration != null) {
            existingLatestMigration.setValue(migration);
        } else {
            systemSettingRepository.save(new SystemSetting(LATEST_MIGRATION, migration, MIGRATION));
        }
    }

    /**
     * A null or USERS_PRECONFIGURED mode returns early, so any role rows still stored are ignored.
     * An unknown mode string makes valueOf throw IllegalArgumentException.
     */
    public SamlSettings loadSamlSettings() {
        Map<SystemSettingCode, String> valuesMap = mapSettingValues(SAML);
        SamlUserProvisioningMode mode = valuesMap.get(SAML_USER_PROVISIONING_MODE) != null
            ? SamlUserProvisioningMode.valueOf(valuesMap.get(SAML_USER_PROVISIONING_MODE))
            : null;
        SamlSettings samlSettings = new SamlSettings(mode);
        if (mode == null || mode == SamlUserProvisioningMode.USERS_PRECONFIGURED) {
            return samlSettings;
        }
        if (valuesMap.containsKey(SAML_DEFAULT_ROLE_ID)) {
            samlSettings.setDefaultRoleId(Integer.parseInt(valuesMap.get(SAML_DEFAULT_ROLE_ID)));
        }
        if (valuesMap.containsKey(SAML_ROLE_MAPPINGS)) {
            try {
                // The role mappings are parsed into a raw Map, so the value types follow Jackson's
                // defaults. Bad JSON is only logged, and the mappings stay unset.
                samlSettings.setRoleMappings(objectMapper.readValue(valuesMap.get(SAML_ROLE_MAPPINGS), Map.class));
            } catch (JsonProcessingException jsonException) {
                LOG.warn("Error parsing SAML role mappings", jsonException);
            }
        }
        return samlSettings;
    }

    /**
     * The provisioning mode must be non-null. For USERS_CREATED, the default role id and the role
     * mappings are written by updating or creating their rows, and the role id must be non-null.
     * Any other mode deletes those rows, so a later load cannot see leftover role data.
     */
    public SamlSettings updateSamlSettings(SamlSettings updated) {
        Map<SystemSettingCode, SystemSetting> existing = mapSettings(SystemSettingType.SAML);

        SystemSetting userProvisioningMode = existing.get(SAML_USER_PROVISIONING_MODE);
        if (userProvisioningMode != null) {
            userProvisioningMode.setValue(updated.getUserProvisioningMode().toString());
        } else {
            saveSamlSetting(SAML_USER_PROVISIONING_MODE, updated.getUserProvisioningMode().toString());
        }

        SystemSetting defaultRoleIdSetting = existing.get(SAML_DEFAULT_ROLE_ID);
        if (updated.getUserProvisioningMode() == SamlUserProvisioningMode.USERS_CREATED) {
            if (defaultRoleIdSetting != null) {
                defaultRoleIdSetting.setValue(updated.getDefaultRoleId().toString());
            } else {
                saveSamlSetting(SAML_DEFAULT_ROLE_ID, updated.getDefaultRoleId().toString());
            }
        } else {
            if (defaultRoleIdSetting != null) {
                systemSettingRepository.delete(defaultRoleIdSetting);
            }
        }

        SystemSetting roleMappingSetting = existing.get(SAML_ROLE_MAPPINGS);
        if (updated.getUserProvisioningMode() == SamlUserProvisioningMode.USERS_CREATED) {
            try {
                // If serialization fails, only a warning is logged and the stored mappings stay as
                // they were. The update is still logged and returned.
                String roleMappingStr = objectMapper.writeValueAsString(updated.getRoleMappings());
                if (roleMappingSetting != null) {
                    roleMappingSetting.setValue(roleMappingStr);
                } else {
                    saveSamlSetting(SAML_ROLE_MAPPINGS, roleMappingStr);
                }
            } catch (JsonProcessingException jsonException) {
                LOG.warn("Error serializing SAML role mappings", jsonException);
            }
        } else {
            if (roleMappingSetting != null) {
                systemSettingRepository.delete(roleMappingSetting);
            }
        }

        samlSettingsLogger.logEntityUpdated(LOG, updated);
        return updated;
    }

    /**
     * Creates a SAML-type row for the given code and passes it to save.
     */
    private void saveSamlSetting(SystemSettingCode code, String value) {
        systemSettingRepository.save(new SystemSetting(code, value, SAML));
    }

    /**
     * Stores the enum's name(), which is the form that DiscoveryEnabled.valueOf in
     * loadCachedAgentSettings reads back. The row is updated in place if present and created
     * otherwise.
     */
    public void updateDiscoverySettings(DiscoveryEnabled discoveryEnabled) {
        Map<SystemSettingCode, SystemSetting> existing = mapSettings(AGENT);
        SystemSetting discoveryStatus = existing.get(DISCOVERY_ENABLED);
        if (discoveryStatus != null) {
            discoveryStatus.setValue(discoveryEnabled.name());
        } else {
            saveAgentSetting(DISCOVERY_ENABLED, discoveryEnabled.name());
        }
    }

    /**
     * Creates an AGENT-type row for the given code and passes it to save.
     */
    private void saveAgentSetting(SystemSettingCode code, String value) {
        systemSettingRepository.save(new SystemSetting(code, value, AGENT));
    }

    /**
     * The ARMR_PUSH_POLICY row must already exist, or setValue throws. loadArmrSettings reads the
     * value back with valueOf, so the stored text must match a constant name. The change is logged
     * at info level, not through a UserActionLogger.
     */
    public void updateArmrSettings(ArmrSettings updated) {
        Map<SystemSettingCode, SystemSetting> existing = mapSettings(ARMR);
        SystemSetting armrPushPolicySetting = existing.get(ARMR_PUSH_POLICY);

        armrPushPolicySetting.setValue(updated.armrPushPolicy().toString());
        LOG.info("Updating ARMR settings to: " + updated);
    }

    /**
     * A missing policy row makes ArmrPushPolicy.valueOf(null) throw instead of returning a
     * default.
     */
    public ArmrSettings loadArmrSettings() {
        Map<SystemSettingCode, String> valuesMap = mapSettingValues(ARMR);

        return new ArmrSettings(ArmrPushPolicy.valueOf(valuesMap.get(ARMR_PUSH_POLICY)));
    }
}
