/*
 * Adds the fields needed only when an account is created to the shared user fields: authentication
 * type, org role id, and a password or a directory DN. Every constraint here belongs to a
 * validation group, so it applies only when the validator runs with that group. The caller
 * therefore chooses between the database group, which requires a password, and the LDAP group,
 * which requires userDn.
 */
package portal.domain.useraccount;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Optional;

public class CreateUserAccountRequest extends BaseUserAccountRequest {

    /**
     * Required only under CreateUserMandatoryFields, like roleId below; a plain validation without
     * groups leaves both unchecked.
     */
    @NotNull(groups = CreateUserMandatoryFields.class)
    private AuthenticationType authenticationType;

    @NotNull(groups = CreateUserMandatoryFields.class)
    private Integer roleId;

    @NotBlank(groups = DatabaseUserMandatoryFields.class)
    private String password;

    /**
     * Both checks are in groups: non-blank for LDAP users, and at most 1024 characters whenever
     * FieldsFormat is validated.
     */
    @NotBlank(groups = LdapUserMandatoryFields.class)
    @Size(max = 1024, groups = FieldsFormat.class)
    private String userDn;

    /**
     * Has no constraint. The Optional getter lets callers tell a flag that was not sent apart from
     * an explicit false.
     */
    private Boolean eventAlertEmailSubscription;

    public AuthenticationType getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(AuthenticationType authenticationType) {
        this.authenticationType = authenticationType;
    }

    public Integer getRoleId() {
        return roleId;
    }

    public void setRoleId(Integer roleId) {
        this.roleId = roleId;
    }

    public Optional<String> getPassword() {
        return Optional.ofNullable(password);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Optional<String> getUserDn() {
        return Optional.ofNullable(userDn);
    }

    public void setUserDn(String userDn) {
        this.userDn = userDn;
    }

    public Optional<Boolean> getEventAlertEmailSubscription() {
        return Optional.ofNullable(eventAlertEmailSubscription);
    }

    public void setEventAlertEmailSubscription(Boolean eventAlertEmailSubscription) {
        this.eventAlertEmailSubscription = eventAlertEmailSubscription;
    }
}
