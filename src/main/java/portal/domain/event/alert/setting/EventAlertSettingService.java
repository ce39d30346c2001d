/*
 * Applies updates to existing alert settings inside a transaction, so changes made to the loaded
 * managed entity are written back when the method returns, with no explicit save.
 */
package portal.domain.event.alert.setting;

import armrlang.api.core.ArmrSeverity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import portal.core.exception.ResourceNotFoundException;

@Service
@Transactional
public class EventAlertSettingService {

    @Autowired
    private EventAlertSettingRepository repository;

    public List<EventAlertSetting> getAll() {
        return repository.findAll();
    }

    public void update(ArmrSeverity severity, EventAlertSetting updatedEventAlertSetting) {
        EventAlertSetting existing = repository.findById(severity).orElseThrow(() -> new ResourceNotFoundException(String.format(
                "Record with id '%s' doesn't exist.", severity
        )));

        // Disabling keeps the stored threshold, interval and methods; for example, a body with
        // enabled false and threshold 5 only flips enabled and leaves the old threshold in place.
        if (updatedEventAlertSetting.isEnabled()) {
            existing.setEnabled(true);
            existing.setThreshold(updatedEventAlertSetting.getThreshold());
            existing.setIntervalInMinutes(updatedEventAlertSetting.getIntervalInMinutes());
            existing.setMethods(updatedEventAlertSetting.getMethods());
        } else {
            existing.setEnabled(false);
        }
    }
}
