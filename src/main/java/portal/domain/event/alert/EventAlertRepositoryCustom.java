/*
 * Declares the filter-based page and count queries that the repository implementation builds with
 * Querydsl.
 */
package portal.domain.event.alert;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface EventAlertRepositoryCustom {

    Page<EventAlert> findPageByFilter(EventAlertFilter filter, Pageable pageable);

    long count(EventAlertFilter filter);
}
