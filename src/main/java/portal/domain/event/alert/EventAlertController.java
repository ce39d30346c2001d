/*
 * Exposes GET /api/events/alerts. Spring binds the query parameters into an EventAlertFilter and
 * the paging and sort parameters into a Pageable, and the method returns one JSON page of alerts
 * from the service.
 */
package portal.domain.event.alert;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/events/alerts", produces = MediaType.APPLICATION_JSON_VALUE)
public class EventAlertController {
    @Autowired
    private EventAlertService eventAlertService;

    /**
     * Team scoping by the caller's permission is applied in the service, not here.
     */
    @GetMapping
    public Page<EventAlert> loadPage(EventAlertFilter filter, Pageable pageable) {
        return eventAlertService.loadPage(filter, pageable);
    }
}
