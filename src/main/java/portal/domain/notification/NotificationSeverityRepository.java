/*
 * Finds a type's severity row, null when absent; results are cached per type, so later row edits
 * may stay unseen until eviction.
 */
package portal.domain.notification;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface NotificationSeverityRepository
		extends JpaRepository<NotificationSeverity, Integer>, JpaSpecificationExecutor<NotificationSeverity> {

	@Cacheable(value = "findByNotificationTypeCache")
	NotificationSeverity findByNotificationType(NotificationType notificationType);

}
