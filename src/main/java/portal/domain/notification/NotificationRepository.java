/*
 * Spring Data repository for Notification with specification queries and one bulk delete.
 */
package portal.domain.notification;

import java.util.Collection;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface NotificationRepository extends JpaRepository<Notification, Integer>, JpaSpecificationExecutor<Notification> {
    /**
     * A single bulk delete of rows whose type and reference both match; it returns the count,
     * skips the envelope cascade and needs a transaction.
     */
    @Modifying
    @Query("DELETE FROM Notification notif WHERE notif.type IN ?1 AND notif.reference IN ?2")
    int deleteNotificationsByTypeInAndReferenceIn(Collection<NotificationType> types, Collection<Integer> references);
}
