/*
 * Carries a list of application ids; the list passed in is kept and returned as the same
 * reference.
 */
package portal.domain.notification;

import java.util.List;

public class ApplicationIdsNotification {

    private final List<Integer> applicationIds;

    public ApplicationIdsNotification(List<Integer> applicationIds) {
        this.applicationIds = applicationIds;
    }

    public List<Integer> getApplicationIds() {
        return applicationIds;
    }
}
