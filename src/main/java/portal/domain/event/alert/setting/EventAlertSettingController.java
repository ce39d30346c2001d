/*
 * Serves the alert settings over REST: a GET lists every stored setting, and a PUT to a severity
 * path hands the body to the service for an update.
 */
package portal.domain.event.alert.setting;

import armrlang.api.core.ArmrSeverity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/event-alert-setting", produces = MediaType.APPLICATION_JSON_VALUE)
public class EventAlertSettingController {

    @Autowired
    private EventAlertSettingService eventAlertSettingService;

    @GetMapping
    public List<EventAlertSetting> getAll() {
        return eventAlertSettingService.getAll();
    }

    /**
     * The path segment is bound to the severity enum by its constant name, and the body's own
     * severity field plays no part in the lookup; a successful update answers with no body.
     */
    @PutMapping("/{severity}")
    public void update(@PathVariable ArmrSeverity severity, @RequestBody EventAlertSetting eventAlertSetting) {
        eventAlertSettingService.update(severity, eventAlertSetting);
    }

}
