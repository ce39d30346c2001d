package portal.domain.event;

import armrlang.api.core.ArmrSeverity;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.CollectionUtils;

import portal.core.auth.JwtAuthenticatedSession;
import portal.core.config.Constants;
import portal.core.config.ElasticsearchProperties;
import portal.domain.instance.InstanceFilter;
import portal.domain.instance.InstanceRepository;
import portal.domain.instance.InstanceSummary;
import portal.domain.multitenancy.TenantIdentifierResolver;
import portal.domain.rule.ruleswizard.RulesWizardType;
import portal.domain.useraccount.AuditorService;
import portal.domain.useraccount.Permission;

/**
 * Base for event repositories. Index names are the configured prefix, plus "-" and the current
 * tenant id when multitenancy is on, then a date. It also builds the bool queries that filter
 * events by date, type, rule, node and HTTP request.
 */
public abstract class AbstractElasticsearchEventRepository {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractElasticsearchEventRepository.class);

  private static final DateTimeFormatter INDEX_DATE_FORMATTER = DateTimeFormatter.ofPattern(Constants.Elasticsearch.Event.IndexName.DATE_DAY_PATTERN);

  /**
   * Spring injects this field after the constructor runs, so getIndexPrefix() must not be called
   * from a constructor.
   */
  @Value("${portal.multitenancy.enabled}")
  boolean isMultitenant;

  /**
   * Cutoff for year-based index pattern. Searching many indices slows down things, so if a search contains
   * more indices than this number, index name pattern changes from day to year.
   */
  private static final int YEAR_COUNT_CUTOFF = 500;

  /**
   * Cutoff for month-based index pattern. Same as above, index name pattern changes to monthly when this limit
   * is reached. Must be always less than {@link #YEAR_COUNT_CUTOFF}.
   */
  private static final int MONTH_COUNT_CUTOFF = 50;

  /**
   * Default range in days between now and the 'from date' given to search all indices between.
   */
  static final int DEFAULT_SEARCH_DAYS = 30;

  protected final ObjectMapper mapper;
  protected final RestHighLevelClient esClient;
  protected final ElasticsearchProperties esProperties;
  private final TenantIdentifierResolver tenantIdentifierResolver;
  private final InstanceRepository instanceRepository;
  private final AuditorService auditorService;

  public AbstractElasticsearchEventRepository(
      RestHighLevelClient esClient, ElasticsearchProperties esProperties,
      ObjectMapper mapper, TenantIdentifierResolver tenantIdentifierResolver,
      InstanceRepository instanceRepository, AuditorService auditorService
  ) {
    this.esClient = esClient;
    this.esProperties = esProperties;
    this.mapper = mapper;
    this.tenantIdentifierResolver = tenantIdentifierResolver;
    this.instanceRepository = instanceRepository;
    this.auditorService = auditorService;
  }

  /**
   * Closes the injected client when the bean is destroyed. An IOException is only logged, so
   * shutdown goes on.
   */
  @PreDestroy
  public void closeClient() {
    if (esClient != null) {
      try {
        LOG.debug("Closing Elasticsearch client in ElasticsearchEventRepository...");
        esClient.close();
      } catch (IOException e) {
        LOG.warn("Could not close Elasticsearch client: {}", e.getMessage());
      }
    } else {
      LOG.warn("Elasticsearch client was found null before closing it.");
    }
  }

  /**
   * Construct index names (with wildcard) from filter.
   *
   * Index names setup from {@link EventFilter} is an heuristic that aims at speeding up searches by caring
   * the total amount of Elasticsearch indices based on the dates range of a given {@link EventFilter}:
   * <ul>
   *   <li>
   *     Few indices (less than {@link #MONTH_COUNT_CUTOFF}) are involved in this search, construct using
   *     a daily pattern;
   *   </li>
   *   <li>
   *     Substantially more indices (less than {@link #YEAR_COUNT_CUTOFF}) are involved in this search,
   *     construct using a monthly pattern;
   *   </li>
   *   <li>
   *     An extremely high amount of indices are involved in this search (more than {@link #YEAR_COUNT_CUTOFF}),
   *     construct using a yearly pattern.
   *   </li>
   * </ul>
   * Patterns for {@link EventFilter}s with monthly and yearly patterns will have a
   * wildcard at the end.
   * NB: No limit to the range of dates given in {@link EventFilter} for which the wildcard is the fallback
   * case.
   */
  protected String[] buildIndexNamesByFilter(EventFilter filter) {
    // With no lower bound, every index under the prefix is searched, whatever the upper bound.
    // This is also the only path that never reads the to-date.
    if (filter.getFromDate().isEmpty() && filter.getFromDateTime().isEmpty()) {
      return new String[]{ getIndexWithWildcard() };
    }

    // search index dates with a +/- 1 day adjustment since Elasticsearch indices `filter`
    // events based on full UTC date-times while our API search is based on date-only
    LocalDate fromDate = filter.getFromDate().orElseGet(() -> filter.getFromDateTime().get().toLocalDate()).minusDays(1);
    // With no upper bound, the range ends today, plus the one-day margin.
    LocalDate toDate   = filter.getToDate().orElseGet(() ->
        filter.getToDateTime().isPresent() ? filter.getToDateTime().get().toLocalDate() : LocalDate.now()
    ).plusDays(1);

    // Example: 2021-01-10 to 2021-01-20 becomes 2021-01-09 to 2021-01-21, which is 13 dates, so 13
    // daily names. A 60-day range gives 63 dates, which is over 50, so monthly names are used.
    Set<LocalDate> datesToSearch = buildSetOfDatesRange(fromDate, toDate);

    // The cutoffs count dates, not existing indices, and use strict greater-than. Exactly 50 dates
    // still gives daily names.
    if (datesToSearch.size() > YEAR_COUNT_CUTOFF) {
      return datesToIndexNames(datesToSearch, Constants.Elasticsearch.Event.IndexName.DATE_YEAR_PATTERN, true);
    }
    else if (datesToSearch.size() > MONTH_COUNT_CUTOFF) {
      return datesToIndexNames(datesToSearch, Constants.Elasticsearch.Event.IndexName.DATE_MONTH_PATTERN, true);
    }

    return datesToIndexNames(datesToSearch, Constants.Elasticsearch.Event.IndexName.DATE_DAY_PATTERN, false);
  }

  /**
   * distinct() collapses the many dates of one month or year into a single name. The "*" suffix
   * lets that name match every daily index inside it. Sorting keeps the output order stable.
   */
  private String[] datesToIndexNames(Set<LocalDate> datesToSearch, String indexPattern, boolean appendWildcard) {
    DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(indexPattern);
    String suffix = appendWildcard ? "*" : "";
    return datesToSearch.stream()
        .map(dateToSearch -> getIndexPrefix() + "-" + dateFormatter.format(dateToSearch) + suffix)
        .distinct().sorted()
        .toArray(String[]::new);
  }

  protected String getIndexWithWildcard() {
    return getIndexPrefix() + "*";
  }

  public String getIndexWithDate(LocalDate date) {
    return getIndexPrefix() + "-" + INDEX_DATE_FORMATTER.format(date);
  }

  /**
   * The tenant is resolved on every call, so names depend on the tenant of the current context.
   */
  private String getIndexPrefix() {
    String eventIndexPrefix = esProperties.idxPrefix();
    if (!isMultitenant) {
      return eventIndexPrefix;
    }

    String tenantId = tenantIdentifierResolver.resolveCurrentTenantIdentifier();
    return eventIndexPrefix + "-" + tenantId;
  }

  /**
   * Expects a name built by getIndexWithDate for the current prefix. Any other suffix makes
   * LocalDate.parse throw DateTimeParseException.
   */
  protected LocalDate getIndexDate(String indexName) {
    String indexDateStr = indexName.substring(getIndexPrefix().length() + "-".length());
    return LocalDate.parse(indexDateStr, INDEX_DATE_FORMATTER);
  }

  /**
   * @return A set of dates starting by {@code lowerLimit} and then incrementing with 1 day each
   * till {@code upperLimit} - unmodifiable if {@code lowerLimit} and {@code upperLimit} are equals
   */
  private Set<LocalDate> buildSetOfDatesRange(LocalDate lowerLimit, LocalDate upperLimit) {
    // Both limits are inclusive. If lowerLimit is after upperLimit, the loop never runs and only
    // upperLimit is returned.
    if (lowerLimit.isEqual(upperLimit)) {
      return Collections.singleton(lowerLimit);
    }

    Set<LocalDate> dates = new HashSet<>();
    LocalDate iterator = lowerLimit;
    while (iterator.isBefore(upperLimit)) {
      dates.add(iterator);
      iterator = iterator.plusDays(1);
    }
    dates.add(upperLimit);

    return dates;
  }

  /**
   * Builds the {@link BoolQueryBuilder} used to search for {@link ElasticsearchEvent}s with filters
   * given in an {@link EventFilter}.
   * <p>
   * {@code eventFilter} dates are taken as UTC date-times; if only dates are specified
   * (e.g. "2021-01-01" instead of "2021-01-01 13:02") then they're converted to UTC date-times
   * starting from midnight.
   *
   * @see EventFilter
   */
  protected BoolQueryBuilder buildBoolQuery(EventFilter eventFilter) {
    // The empty query name acts as a marker. The from and to branches rename it, and the check
    // before the default range relies on it staying empty only when no date was given. Keep that
    // check after both branches.
    RangeQueryBuilder datesBuilder = QueryBuilders.rangeQuery(ElasticsearchEvent.getTriggeredDateName()).queryName("");
    // This pattern must match the format(...) sent with each bound and the pattern on
    // ElasticsearchEvent.setTriggeredDate.
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS Z");

    // given 'from' date/datetime to search between
    if (eventFilter.getFromDateTime().isPresent()) {
      // A from date-time is exclusive (gt), while a from date is inclusive from midnight UTC
      // (gte).
      String fromDateTimeStr = formatter.format(eventFilter.getFromDateTime().get());
      datesBuilder.gt(fromDateTimeStr).format("yyyy-MM-dd HH:mm:ss.SSS Z");
      datesBuilder.queryName("from");
    }
    else if (eventFilter.getFromDate().isPresent()) {
      // assume UTC date-time starting from midnight from user's given date
      String midnightFromDate = formatter.format(ZonedDateTime.of(eventFilter.getFromDate().get(), LocalTime.MIDNIGHT, ZoneId.of("UTC")));
      datesBuilder.gte(midnightFromDate).format("yyyy-MM-dd HH:mm:ss.SSS Z");
      datesBuilder.queryName("from");
    }

    // given 'to' date/datetime to search between
    if (eventFilter.getToDateTime().isPresent()) {
      String toDateTimeStr = formatter.format(eventFilter.getToDateTime().get());
      datesBuilder.lt(toDateTimeStr).format("yyyy-MM-dd HH:mm:ss.SSS Z");
      datesBuilder.queryName("to");
    }
    else if (eventFilter.getToDate().isPresent()) {
      // assume UTC date-time starting from midnight from user's given date, plus one day
      String midnightToDate = formatter.format(ZonedDateTime.of(eventFilter.getToDate().get(), LocalTime.MIDNIGHT, ZoneId.of("UTC")).plusDays(1));
      datesBuilder.lt(midnightToDate).format("yyyy-MM-dd HH:mm:ss.SSS Z");
      datesBuilder.queryName("to");
    }

    // default case of no given dates to search events between: search won't be [1970-01-01:now] but [now-default;now]
    if (datesBuilder.queryName().isEmpty()) {
      // Uses the system default zone, truncated to the start of that day. This applies only when
      // neither bound is given. A lone "to" bound leaves the lower side open.
      ZonedDateTime defaultFromDate = ZonedDateTime.now().minusDays(DEFAULT_SEARCH_DAYS).truncatedTo(ChronoUnit.DAYS);
      String defaultFromDateStr = formatter.format(defaultFromDate);
      datesBuilder.gte(defaultFromDateStr).format("yyyy-MM-dd HH:mm:ss.SSS Z");
      datesBuilder.queryName("from");
      // This mutates the caller's filter. If buildIndexNamesByFilter runs afterwards on the same
      // filter, it gets a 30-day range instead of the all-index wildcard.
      eventFilter.setFromDateTime(defaultFromDate); // store the default start date-time back in the filter
    }

    BoolQueryBuilder query = QueryBuilders.boolQuery();
    query.filter(datesBuilder);

    // Lifecycle events are excluded only by default. Naming them in eventTypes returns them.
    if (eventFilter.getEventTypes().isPresent()) {
      query.must(QueryBuilders.termsQuery(
          ElasticsearchEvent.getEventTypeNameAsKeyword(),
          eventFilter.getEventTypes().get().stream().map(EventType::toString).toList()
      ));
    }
    else {
      query.mustNot(QueryBuilders.termsQuery(
          ElasticsearchEvent.getEventTypeNameAsKeyword(),
          EventType.LIFECYCLE_EVENTS.stream().map(EventType::toString).toList()
      ));
    }

    if (eventFilter.getArmrModels().isPresent()) {
      query.must(QueryBuilders.termsQuery("metadata.ruleType.keyword", eventFilter.getArmrModels().get()));
    }
    if (eventFilter.getRuleTypes().isPresent()) {
      query.must(QueryBuilders.termsQuery(
          ElasticsearchEvent.getRuleTypeName(),
          eventFilter.getRuleTypes().get().stream().map(RulesWizardType::toString).toList()
      ));
    }

    // Every must clause is ANDed. Within one termsQuery any listed value matches.
    if(eventFilter.getSearch().isPresent()){
      query.must(QueryBuilders.queryStringQuery( eventFilter.getSearch().get()));
    }

    filterByApplicationsAndInstances(eventFilter, query);

    eventFilter.getMods()
        .ifPresent(mods -> query.must(QueryBuilders.termsQuery(ElasticsearchEvent.getModNameAsKeyword(), mods)));

    eventFilter.getRules()
        .ifPresent(rules -> query.must(QueryBuilders.termsQuery(ElasticsearchEvent.getRuleNameAsKeyword(), rules)));

    eventFilter.getSeverities()
        .ifPresent(severities -> query.must(QueryBuilders.termsQuery(
            ElasticsearchEvent.getSeverityNameAsKeyword(),
            severities.stream().map(ArmrSeverity::toString).toList()
        )));

    eventFilter.getOutcome()
        .ifPresent(outcome -> query.must(QueryBuilders.termQuery("metadata.outcome.keyword", outcome)));

    // "Is HTTP request" means the document has a metadata.httpRequestUri field at all.
    eventFilter.getIsHttpRequest()
        .ifPresent(isHttpRequest -> {
          if (isHttpRequest) {
            query.must(QueryBuilders.existsQuery("metadata.httpRequestUri"));
          }
          else {
            query.mustNot(QueryBuilders.existsQuery("metadata.httpRequestUri"));
          }
        });
    eventFilter.getRequestPaths()
        .ifPresent(requestPaths -> {
          // Paths are ORed through should clauses. An empty list adds a bool with no clauses,
          // which filters nothing.
          BoolQueryBuilder requestPathsQuery = QueryBuilders.boolQuery();
          requestPaths.forEach(requestPath -> {
            BoolQueryBuilder requestPathQuery = QueryBuilders.boolQuery();
            requestPathQuery.must(QueryBuilders.wildcardQuery("metadata.httpRequestUri.keyword", requestPath));
            if (requestPath.endsWith("*")) {
              // don't match sub-resources if a wildcard is specified
              requestPathQuery.mustNot(QueryBuilders.wildcardQuery(
                  "metadata.httpRequestUri.keyword",
                  requestPath + "/*"
              ));
            }
            requestPathsQuery.should(requestPathQuery);
          });
          query.must(requestPathsQuery);
        });
    eventFilter.getRequestMethods()
        .ifPresent(requestMethods ->
            query.must(QueryBuilders.termsQuery("metadata.httpRequestMethod.keyword", requestMethods)));

    return query;
  }

  /**
   * Users without EVENTS_VIEW see only events from non-deleted instances of their teams. No
   * session at all takes the unrestricted branch. Node id 0 is used as a filter that matches no
   * event.
   */
  private void filterByApplicationsAndInstances(EventFilter eventFilter, BoolQueryBuilder query) {
    Optional<JwtAuthenticatedSession> userSession = auditorService.getCurrentAuditor();
    // Filter by teams only if there is a user without the `events:view` permission to see all events
    if (!userSession.isEmpty() && !userSession.get().getUserAccount().hasPermission(Permission.EVENTS_VIEW)) {
      // If teams are empty, filter on nodeId=0, which is an invalid id, so no events are returned
      if (CollectionUtils.isEmpty(userSession.get().getUserAccount().getTeamIds())) {
        query.must(QueryBuilders.termQuery(ElasticsearchEvent.getNodeIdName(), 0));
      }
      else {
        InstanceFilter instanceFilter = new InstanceFilter();
        instanceFilter.setTeamIds(new ArrayList<>(userSession.get().getUserAccount().getTeamIds()));
        instanceFilter.setDeleted(false);

        // Requested application and instance ids are intersected with the team's instances, so ids
        // outside the user's teams yield nothing.
        eventFilter.getApplicationIds().ifPresent(applicationIds -> instanceFilter.setApplicationIds(applicationIds));
        eventFilter.getInstanceIds().ifPresent(instanceIds -> instanceFilter.setInstanceIds(instanceIds));

        List<InstanceSummary> instances = instanceRepository.findInstanceSummaryByFilter(instanceFilter);
        // If there are no instances for the user, they should see 0 events; the `nodeId` filter uses the invalid id 0
        if (instances.size() == 0) {
          query.must(QueryBuilders.termQuery(ElasticsearchEvent.getNodeIdName(), 0));
        }
        else {
          query.must(QueryBuilders.termsQuery(ElasticsearchEvent.getNodeIdName(), instances.stream().map(InstanceSummary::getInstanceId).toList()));
        }
      }
    }
    else {
      // Application ids are resolved to non-deleted instances only. If instance ids are also
      // given, both node-id clauses must hold, so the result is their intersection.
      eventFilter.getApplicationIds().ifPresent(applicationIds -> {
        InstanceFilter instanceFilter = new InstanceFilter();
        // Not filtered by team because user may see all events
        instanceFilter.setApplicationIds(applicationIds);
        instanceFilter.setDeleted(false);

        List<InstanceSummary> instances = instanceRepository.findInstanceSummaryByFilter(instanceFilter);
        // If there are no instances, they should see 0 events; the `nodeId` filter uses the invalid id 0
        if (instances.size() > 0) {
          query.must(QueryBuilders.termsQuery(ElasticsearchEvent.getNodeIdName(), instances.stream().map(InstanceSummary::getInstanceId).toList()));
        }
        else {
          query.must(QueryBuilders.termQuery(ElasticsearchEvent.getNodeIdName(), 0));
        }
      });

      // Instance ids are used as given, without the deleted check applied to application ids.
      eventFilter.getInstanceIds().ifPresent(instanceIds -> query.must(QueryBuilders.termsQuery(ElasticsearchEvent.getNodeIdName(), instanceIds)));
    }
  }
}
