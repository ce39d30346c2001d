/*
 * Update request that adds a current password and an optional alert subscription flag to the
 * shared user fields. The password is required only when validation runs with the LDAP or the
 * database group.
 */
package portal.domain.useraccount;

import jakarta.validation.constraints.NotBlank;

import java.util.Optional;

public class UpdateMeRequest extends BaseUserAccountRequest {

    /** Confirms the update: checked against the database or the LDAP directory. */
    @NotBlank(groups = {LdapUserMandatoryFields.class, DatabaseUserMandatoryFields.class})
    private String currentPassword;

    /**
     * Has no constraint. Null means the flag was not sent, which the Optional getter lets callers
     * tell apart from false.
     */
    private Boolean eventAlertEmailSubscription;

    public String getCurrentPassword() {
        return currentPassword;
    }

    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }

    public Optional<Boolean> getEventAlertEmailSubscription() {
        return Optional.ofNullable(eventAlertEmailSubscription);
    }

    public void setEventAlertEmailSubscription(Boolean eventAlertEmailSubscription) {
        this.eventAlertEmailSubscription = eventAlertEmailSubscription;
    }
}
