/*
 * Builds the portal's reports by checking or defaulting an EventFilter and then passing it to the
 * Elasticsearch report and event repositories, the activity repository, the discovery service and
 * the alert service. The filter-taking summary methods and getSecurityActivity share
 * setEventFilterDefaults, which fills in the last 24 hours when a bound is missing. The rule
 * trigger report defaults to the current date instead. Filters are changed in place: defaults, the
 * HTTP-request flag and the lifecycle error queries all write into the caller's EventFilter, so
 * the order of calls inside a method decides what each query sees.
 */
package portal.domain.report;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

import portal.domain.discovery.DiscoveryService;
import portal.domain.event.ElasticsearchEvent;
import portal.domain.event.ElasticsearchEventRepository;
import portal.domain.event.EventFilter;
import portal.domain.event.EventType;
import portal.domain.event.alert.EventAlertFilter;
import portal.domain.event.alert.EventAlertService;
import portal.domain.instance.Instance;
import portal.domain.instance.InstanceRepository;
import portal.domain.instance.InstanceService;
import portal.domain.instance.OnlineInstanceStatus;
import portal.domain.useraccount.UserAdminService;

@Service
public class ReportService {

  /**
   * Sets the page size of each lifecycle error query and also caps the merged list, so up to 2000
   * events are fetched and at most 1000 are returned.
   */
  private static final int MAX_LIFECYCLE_ERROR_EVENTS = 1000;
  /**
   * Look-back window for the no-argument lifecycle error report, counted back from the current
   * local date.
   */
  private static final int LIFECYCLE_FILTER_IN_DAYS = 7;
  private static final Pageable LIFECYCLE_ERROR_REPORT_PAGINATION =
      Pageable.ofSize(MAX_LIFECYCLE_ERROR_EVENTS);

  @Autowired private ElasticsearchEventReportRepository elasticsearchEventReportRepository;
  @Autowired private ElasticsearchEventRepository elasticsearchEventRepository;
  @Autowired private DiscoveryService discoveryService;
  @Autowired private ReportRepository reportRepository;

  @Autowired private InstanceRepository instanceRepository;
  @Autowired private InstanceService instanceService;

  @Autowired private UserAdminService userAdminService;
  @Autowired private EventAlertService eventAlertService;

  /**
   * setInstanceAvailability runs on every instance before the isOnline filter reads it, so the
   * online list reflects that call. Offline instances are dropped, and the Elasticsearch status is
   * reported alongside.
   */
  public EnvironmentReport loadEnvironmentReport() {
    var instances = instanceRepository.findAll();
    instances.forEach(instance -> instanceService.setInstanceAvailability(instance));
    return new EnvironmentReport(
        instances.stream()
            .filter(Instance::isOnline)
            .map(
                instance ->
                    new OnlineInstanceStatus(
                        instance.getId(),
                        instance.getStatus(),
                        instance.getEventWriteStatus(),
                        instance.getLastEventWriteDate(),
                        instance.getEventBufferSize(),
                        instance.getDiscoveryStatus(),
                        instance.getLatestDiscoveryTimestamp()))
            .toList(),
        new ElasticsearchReport(elasticsearchEventReportRepository.getStatus()));
  }

  public EventsCount getEventCountInPeriod(EventFilter filter) throws IOException {
    // Both checks run before the repository call, and no defaults are applied here, unlike the
    // summary methods.
    filter.validateMandatoryDates();
    filter.validateUnit();
    return elasticsearchEventReportRepository.getEventCountInPeriod(filter);
  }

  public Page<EventChain> getEventChainReport(EventFilter filter, Pageable pageable)
      throws IOException {
    filter.validateDatesOverlap();
    return elasticsearchEventReportRepository.getEventChainReport(filter, pageable);
  }

  public ActivityReport getActivityReport(
      ActivityReportFilter activityReportFilter, Pageable pageable) {
    activityReportFilter.validateDatesOverlap();
    // The loaded user is not used; only the lookup itself is made, and only when the filter names
    // a user.
    activityReportFilter.getUserId().ifPresent(id -> userAdminService.load(id));

    // The counts take the whole filter with no pageable, so they are not limited to the requested
    // page of activities.
    List<ActivityCount> activityCounts = reportRepository.countActivityEvents(activityReportFilter);

    var activities =
        reportRepository.generateActivityReport(activityReportFilter, pageable);
    return new ActivityReport(activityCounts, activities);
  }

  public List<ElasticsearchEvent> getLifecycleErrorReport(EventFilter filter) throws IOException {
    // Stream.concat's arguments are evaluated left to right, so syntax errors are searched before
    // getLinkRuleFailures overwrites the shared filter's event type and sets outcome "failure".
    // Swapping them would leave that outcome set on the syntax-error search. The merged list is
    // sorted newest first and cut to 1000, so with 800 events from each source only the 1000 most
    // recent of the 1600 remain. Afterwards the caller's filter keeps the link-rule type and the
    // outcome.
    return Stream.concat(getArmrErrors(filter).stream(), getLinkRuleFailures(filter).stream())
        .sorted(Comparator.comparing(ElasticsearchEvent::getTriggeredDate).reversed())
        .limit(MAX_LIFECYCLE_ERROR_EVENTS)
        .toList();
  }

  public List<ElasticsearchEvent> getLifecycleErrorReport() throws IOException {
    // Only a start date is set, seven days before today's local date; no end date is given.
    EventFilter eventFilter = new EventFilter();
    eventFilter.setFromDate(LocalDate.now().minusDays(LIFECYCLE_FILTER_IN_DAYS));
    return getLifecycleErrorReport(eventFilter);
  }

  private List<ElasticsearchEvent> getLinkRuleFailures(EventFilter eventFilter) throws IOException {
    // Overwrites the type and outcome on the filter passed in, which is the caller's own object.
    eventFilter.setEventType(EventType.LINK_RULE);
    eventFilter.setOutcome("failure");
    var lifecycleFailures =
        elasticsearchEventReportRepository
            .getEventChainReport(eventFilter, LIFECYCLE_ERROR_REPORT_PAGINATION)
            .getContent();
    // Each chain is reduced to its event, and the chain's count is dropped.
    return lifecycleFailures.stream().map(eventChain -> eventChain.getEvent()).toList();
  }

  private List<ElasticsearchEvent> getArmrErrors(EventFilter eventFilter) throws IOException {
    eventFilter.setEventType(EventType.SYNTAX_ERROR);
    // Takes the first page of up to 1000 events of the syntax error type, under the caller's other
    // filter settings.
    return elasticsearchEventRepository.search(eventFilter, LIFECYCLE_ERROR_REPORT_PAGINATION).getContent();
  }

  public Page<TriggerReport> getRuleTriggerReport(EventFilter eventFilter, Pageable pageable)
      throws IOException {

    // Unlike setEventFilterDefaults, a missing bound becomes today's date rather than a point in
    // the last 24 hours. A bound is filled only when neither its date form nor its date-time form
    // is set.
    if (eventFilter.getFromDate().isEmpty() && eventFilter.getFromDateTime().isEmpty()) {
      eventFilter.setFromDate(ZonedDateTime.now().toLocalDate());
    }

    if (eventFilter.getToDate().isEmpty() && eventFilter.getToDateTime().isEmpty()) {
      eventFilter.setToDate(ZonedDateTime.now().toLocalDate());
    }

    return elasticsearchEventReportRepository.getTriggerReport(eventFilter, pageable);
  }

  public SeveritySummary getSeveritySummary(EventFilter eventFilter) throws IOException {
    setEventFilterDefaults(eventFilter);
    return elasticsearchEventReportRepository.getSeveritySummary(eventFilter);
  }

  public ActionSummary getActionSummary(EventFilter eventFilter) throws IOException {
    setEventFilterDefaults(eventFilter);
    return elasticsearchEventReportRepository.getActionSummary(eventFilter);
  }

  public RuleSummary getRuleSummary(EventFilter eventFilter, Pageable pageable) throws IOException {
    setEventFilterDefaults(eventFilter);
    return elasticsearchEventReportRepository.getRuleSummary(eventFilter, pageable);
  }

  public TriggerSummary getTriggerSummary(EventFilter eventFilter, Pageable pageable)
      throws IOException {
    setEventFilterDefaults(eventFilter);
    return elasticsearchEventReportRepository.getTriggerSummary(eventFilter, pageable);
  }

  /**
   * Fills only missing bounds, and fills them with date-time values. An empty filter gets from as
   * now minus one day and to as now, covering the preceding 24 hours. A filter with only a from
   * date keeps that date and gets to set to now.
   */
  private void setEventFilterDefaults(final EventFilter eventFilter) {
    if (eventFilter.getFromDate().isEmpty() && eventFilter.getFromDateTime().isEmpty()) {
      eventFilter.setFromDateTime(ZonedDateTime.now().minusDays(1));
    }

    if (eventFilter.getToDate().isEmpty() && eventFilter.getToDateTime().isEmpty()) {
      eventFilter.setToDateTime(ZonedDateTime.now());
    }
  }

  public SecurityActivity getSecurityActivity(EventFilter eventFilter) throws IOException {
    setEventFilterDefaults(eventFilter);
    SecurityActivity securityActivity = new SecurityActivity();
    securityActivity.setSeverities(
        elasticsearchEventReportRepository.getSeveritySummary(eventFilter));
    securityActivity.setTotalEvents(elasticsearchEventRepository.count(eventFilter));
    EventAlertFilter eventAlertFilter = new EventAlertFilter();
    // After the defaults, fromDateTime is empty only when fromDate was given, so the get finds a
    // value. A date is turned into midnight UTC at its start.
    eventAlertFilter.setFromDateTime(eventFilter.getFromDateTime()
        .orElseGet(() -> eventFilter.getFromDate().get().atStartOfDay(ZoneOffset.UTC)));
    // A plain end date is widened to midnight UTC of the following day so the whole end day is
    // counted. For example, an end date of the 5th gives an alert window that ends at the start of
    // the 6th.
    eventAlertFilter.setToDateTime(eventFilter.getToDateTime()
        .orElseGet(() -> eventFilter.getToDate().get().plusDays(1).atStartOfDay(ZoneOffset.UTC)));
    securityActivity.setEventsAlerts(eventAlertService.count(eventAlertFilter));
    // Runs last because getLifecycleErrorReport overwrites the filter's event type and outcome,
    // while the severity, total and alert values above were taken from the unchanged filter. The
    // result is at most 1000.
    securityActivity.setAgentErrors(getLifecycleErrorReport(eventFilter).size());
    return securityActivity;
  }

  public DiscoverySummary getDiscoverySummary() throws IOException {
    return new DiscoverySummary(discoveryService.countUniqueEndpoints());
  }

  public EndpointSummary getEndpointSummary(final EventFilter eventFilter, Pageable pageable)
      throws IOException {
    setEventFilterDefaults(eventFilter);
    // Set after the defaults, so the flag is true whatever the caller passed.
    eventFilter.setIsHttpRequest(true);
    return elasticsearchEventReportRepository.getEndpointSummary(eventFilter, pageable);
  }
}
