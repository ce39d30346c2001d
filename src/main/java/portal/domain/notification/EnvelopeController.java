/*
 * REST endpoints under /api/notifications for the logged-in user's envelopes. GET returns a page,
 * and PUT sets the viewed flag on every matching envelope. NotificationFilter and Pageable are
 * bound from query parameters, and EnvelopeService limits both calls to the current user.
 */
package portal.domain.notification;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/notifications", produces = {MediaType.APPLICATION_JSON_VALUE})
public class EnvelopeController {

    @Autowired
    private EnvelopeService envelopeService;

    @GetMapping
    public Page<Envelope> getPage(NotificationFilter filter, Pageable pageable) {
        return envelopeService.loadPage(filter, pageable);
    }

    @PutMapping
    public List<Envelope> update(NotificationFilter filter, @Valid @RequestBody UpdateNotificationRequest request) {
        return envelopeService.update(filter, request);
    }
}
