/*
 * Serves the UI configuration as JSON from one parameterless GET endpoint, handing the whole work
 * to the system setting service; fields the service leaves null are omitted from the body.
 */
package portal.domain.systemsetting;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/system-settings/ui-config", produces = MediaType.APPLICATION_JSON_VALUE)
public class UiSystemSettingController {

    @Autowired
    private SystemSettingService systemSettingService;

    @GetMapping
    public UiConfigSettings getUiConfigSettings() {
        return systemSettingService.loadUiConfigSettings();
    }
}
