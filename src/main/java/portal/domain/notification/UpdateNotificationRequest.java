/*
 * Request body for updating a notification, carrying only its viewed flag.
 */
package portal.domain.notification;

import jakarta.validation.constraints.NotNull;

public class UpdateNotificationRequest {

    /**
     * A wrapper type, so a body without viewed stays null and fails this check when validated.
     */
    @NotNull
    private Boolean viewed;

    public Boolean getViewed() {
        return viewed;
    }

    public void setViewed(Boolean viewed) {
        this.viewed = viewed;
    }
}
