/*
 * Stores the alert settings keyed by severity, and overrides the two read methods so each loads
 * the methods collection through the named entity graph in the same fetch.
 */
package portal.domain.event.alert.setting;

import armrlang.api.core.ArmrSeverity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface EventAlertSettingRepository extends JpaRepository<EventAlertSetting, ArmrSeverity> {

    @Override
    @EntityGraph("eventAlertSettingWithMethods")
    List<EventAlertSetting> findAll();

    @Override
    @EntityGraph("eventAlertSettingWithMethods")
    Optional<EventAlertSetting> findById(ArmrSeverity id);

}
