/*
 * Spring Data repository for NotificationPeriod whose derived query returns every period ordered
 * by periodOrder ascending.
 */
package portal.domain.notification;

import java.util.List;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

@Deprecated
public interface NotificationPeriodRepository
    extends JpaRepository<NotificationPeriod, Integer>, JpaSpecificationExecutor<NotificationPeriod> {
    /**
     * Cached under a fixed name; since it takes no arguments, it uses one entry.
     */
    @Cacheable(value = "findAllByOrderByPeriodOrderAscCache")
    List<NotificationPeriod> findAllByOrderByPeriodOrderAsc();
}
