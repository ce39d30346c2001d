/*
 * Lists the permissions a user account can hold, each paired with a code string in the form
 * "resource:action" or "resource.sub:action". Through @JsonValue, Jackson writes a permission as
 * its code, so USERS_EDIT appears as "users:edit". MeService checks USERS_EDIT to decide whether
 * users may rename themselves.
 */
package portal.domain.useraccount;

import com.fasterxml.jackson.annotation.JsonValue;

public enum Permission {
    ACTUATORS_VIEW("actuators:view"),
    AGENTS_VIEW("agents:view"),
    AGENTS_EDIT("agents:edit"),
    AGENTS_DELETE("agents:delete"),
    AGENTS_CREDENTIALS_CREATE("agents.credentials:create"),
    AGENTS_CREDENTIALS_VIEW("agents.credentials:view"),
    AGENTS_CREDENTIALS_EDIT("agents.credentials:edit"),
    AGENTS_CREDENTIALS_DELETE("agents.credentials:delete"),
    APPLICATIONS_CREATE("applications:create"),
    APPLICATIONS_VIEW("applications:view"),
    APPLICATIONS_EDIT("applications:edit"),
    APPLICATIONS_DELETE("applications:delete"),
    @Deprecated
    DISCOVERY_VIEW("discovery:view"),
    EVENTS_VIEW("events:view"),
    POLICIES_CREATE("policies:create"),
    POLICIES_VIEW("policies:view"),
    POLICIES_EDIT("policies:edit"),
    POLICIES_DELETE("policies:delete"),
    POLICIES_ARMR_CREATE("policies.armr:create"),
    POLICIES_ARMR_EDIT("policies.armr:edit"),
    POLICIES_ARMR_DELETE("policies.armr:delete"),
    REPORTS_CREATE("reports:create"),
    SETTINGS_DISCOVERY_EDIT("settings.discovery:edit"),
    SETTINGS_EVENTS_VIEW("settings.events:view"),
    SETTINGS_EVENTS_EDIT("settings.events:edit"),
    SETTINGS_SAML_VIEW("settings.saml:view"),
    SETTINGS_SAML_EDIT("settings.saml:edit"),
    SETTINGS_SECURITY_VIEW("settings.security:view"),
    SETTINGS_SECURITY_EDIT("settings.security:edit"),
    SETTINGS_SERVER_VIEW("settings.server:view"),
    SETTINGS_SERVER_EDIT("settings.server:edit"),
    SETTINGS_WEBHOOKS_CREATE("settings.webhooks:create"),
    SETTINGS_WEBHOOKS_VIEW("settings.webhooks:view"),
    SETTINGS_WEBHOOKS_EDIT("settings.webhooks:edit"),
    SETTINGS_WEBHOOKS_DELETE("settings.webhooks:delete"),
    TEAMS_CREATE("teams:create"),
    TEAMS_VIEW("teams:view"),
    TEAMS_EDIT("teams:edit"),
    TEAMS_DELETE("teams:delete"),
    USERS_CREATE("users:create"),
    USERS_VIEW("users:view"),
    USERS_EDIT("users:edit"),
    USERS_DELETE("users:delete");

    /**
     * The external string form, for example "agents.credentials:create" for
     * AGENTS_CREDENTIALS_CREATE.
     */
    private final String code;

    Permission(String code) {
        this.code = code;
    }

    /**
     * JSON output uses this code instead of the constant name.
     */
    @JsonValue
    public String getCode() {
        return code;
    }
}
