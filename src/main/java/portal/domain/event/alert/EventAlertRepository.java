/*
 * Spring Data repository for alerts that adds the filtered page and count queries of
 * EventAlertRepositoryCustom to the standard CRUD and specification methods.
 */
package portal.domain.event.alert;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface EventAlertRepository extends JpaRepository<EventAlert,Integer>, JpaSpecificationExecutor<EventAlert>,
        EventAlertRepositoryCustom {
}
