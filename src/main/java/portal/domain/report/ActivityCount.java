package portal.domain.report;

import portal.domain.notification.NotificationType;

/**
 * Number of activity rows of one notification type (QActivityCount.create projects into it).
 */
public class ActivityCount {

    private final NotificationType type;
    private final long count;

    public ActivityCount(NotificationType type, long count) {
        this.type = type;
        this.count = count;
    }

    public NotificationType getType() {
        return type;
    }

    public long getCount() {
        return count;
    }
}
