/*
 * Carries the ids of deleted instances; the list passed in is stored and returned as the same
 * reference.
 */
package portal.domain.notification;

import java.util.List;

public class InstancesDeletedNotification {

    private final List<Integer> instanceIds;

    public InstancesDeletedNotification(List<Integer> instanceIds) {
        this.instanceIds = instanceIds;
    }

    public List<Integer> getInstanceIds() {
        return instanceIds;
    }
}
