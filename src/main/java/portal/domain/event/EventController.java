/*
 * REST endpoints under /api/events that hand a bound EventFilter to EventService and return JSON:
 * a page of events, a capped full list, or a count.
 */
package portal.domain.event;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import portal.domain.CountResponse;

@RestController
@RequestMapping(value = "/api/events", produces = "application/json")
public class EventController {

    @Autowired
    private EventService eventService;

    /**
     * Spring binds query parameters into EventFilter through its setters. Pageable and Sort are
     * resolved from the request parameters.
     */
    @GetMapping("/search")
    public Page<ElasticsearchEvent> search(EventFilter filter, Pageable pageable) throws IOException {
        return eventService.search(filter, pageable);
    }

    /**
     * Unpaged, so the result size is limited only by the repository's event cap.
     */
    @GetMapping("/search/all")
    public List<ElasticsearchEvent> searchAll(EventFilter filter, Sort sort) throws IOException {
        return eventService.findAll(filter, sort);
    }

    @GetMapping("/count")
    public CountResponse count(EventFilter filter) throws IOException {
        return eventService.count(filter);
    }

}
