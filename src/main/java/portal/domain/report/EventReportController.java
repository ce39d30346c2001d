/*
 * Exposes read-only JSON GET endpoints under /api/reports/events for security event reports. Each
 * method binds an EventFilter from the request's query parameters, passes it to the injected
 * ReportService and returns that service's result unchanged, with no caching or extra state. The
 * rule, trigger, rule-trigger and endpoint reports fall back to sorting by "occurrences" in
 * descending order when the request names no sort. The chain report takes Spring's plain pageable
 * defaults, and the lifecycle error report takes no filter at all. Any IOException from the
 * service propagates to Spring's error handling.
 */
package portal.domain.report;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import portal.domain.event.ElasticsearchEvent;
import portal.domain.event.EventFilter;

/**
 * A RESTful controller for handling reports on security events.
 */
@RestController
@RequestMapping(value = "/api/reports/events", produces = MediaType.APPLICATION_JSON_VALUE)
public class EventReportController {

    /**
     * Shared, stateless service that does all the querying; the controller adds no logic of its
     * own.
     */
    @Autowired
    private ReportService reportService;

    @GetMapping("/severity-summary")
    public SeveritySummary getSeveritySummary(EventFilter eventFilter) throws IOException {
        return reportService.getSeveritySummary(eventFilter);
    }

    @GetMapping("/action-summary")
    public ActionSummary getActionSummary(EventFilter eventFilter) throws IOException {
        return reportService.getActionSummary(eventFilter);
    }

    @GetMapping("/rule-summary")
    public RuleSummary getRuleSummary(EventFilter eventFilter, @PageableDefault(
        sort = "occurrences",
        direction = Sort.Direction.DESC
    ) Pageable pageable) throws IOException {
        return reportService.getRuleSummary(eventFilter, pageable);
    }

    @GetMapping("/trigger-summary")
    public TriggerSummary getTriggerSummary(EventFilter eventFilter, @PageableDefault(
        sort = "occurrences",
        direction = Sort.Direction.DESC
    ) Pageable pageable) throws IOException {
        return reportService.getTriggerSummary(eventFilter, pageable);
    }

    @GetMapping("/security-activity")
    public SecurityActivity getSecurityActivity(EventFilter eventFilter) throws IOException {
        return reportService.getSecurityActivity(eventFilter);
    }

    @GetMapping("/counts")
    public EventsCount getEventCountInPeriod(EventFilter eventFilter) throws IOException {
        return reportService.getEventCountInPeriod(eventFilter);
    }

    @GetMapping("/chain-report")
    public Page<EventChain> getEventChainReport(EventFilter eventFilter, Pageable pageable) throws IOException {
        return reportService.getEventChainReport(eventFilter, pageable);
    }

    @GetMapping("/lifecycle-error-report")
    public List<ElasticsearchEvent> getLifecycleErrorReport() throws IOException {
        return reportService.getLifecycleErrorReport();
    }

    @GetMapping("/rule-trigger-report")
    public Page<TriggerReport> getRuleTriggerReport(EventFilter eventFilter, @PageableDefault(
        sort = "occurrences",
        direction = Sort.Direction.DESC
    ) Pageable pageable) throws IOException {
        return reportService.getRuleTriggerReport(eventFilter, pageable);
    }

    @GetMapping("/endpoint-summary")
    public EndpointSummary getEndpointSummary(EventFilter eventFilter, @PageableDefault(
        sort = "occurrences",
        direction = Sort.Direction.DESC
    ) Pageable pageable) throws IOException {
        return reportService.getEndpointSummary(eventFilter, pageable);
    }
}
