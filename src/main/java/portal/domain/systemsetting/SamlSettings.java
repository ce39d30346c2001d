package portal.domain.systemsetting;

import java.util.Map;

/**
 * SAML user provisioning. With USERS_CREATED, roleMappings maps a role id to comma-separated wildcard patterns
 * matched against the SAML role attribute; defaultRoleId is used when nothing matches.
 */
public class SamlSettings {

    private SamlUserProvisioningMode userProvisioningMode;
    private Integer defaultRoleId;
    private Map<String, String> roleMappings;

    private SamlSettings() {}

    public SamlSettings(SamlUserProvisioningMode userProvisioningMode) {
        this.userProvisioningMode = userProvisioningMode;
    }

    public SamlUserProvisioningMode getUserProvisioningMode() {
        return userProvisioningMode;
    }

    public Integer getDefaultRoleId() {
        return defaultRoleId;
    }

    public void setDefaultRoleId(Integer defaultRoleId) {
        this.defaultRoleId = defaultRoleId;
    }

    public Map<String, String> getRoleMappings() {
        return roleMappings;
    }

    public void setRoleMappings(Map<String, String> roleMappings) {
        this.roleMappings = roleMappings;
    }

    @Override
    public String toString() {
        return "SamlSettings[userProvisioningMode=" + userProvisioningMode + ", defaultRoleId=" + defaultRoleId
                + ", roleMappings=" + roleMappings + "]";
    }
}
