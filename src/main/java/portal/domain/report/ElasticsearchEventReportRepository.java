/*
 * Builds and runs aggregation-only searches over the event indices chosen by the filter, then
 * turns the buckets into report objects: a paged list of chains, a paged list of triggers by
 * chain, hourly or daily event counts, and summaries by severity, action, rule type, trigger and
 * endpoint. Every query takes its query and index names from the inherited buildBoolQuery and
 * buildIndexNamesByFilter, so all reports see the same filtered events. The chain and trigger
 * reports are fetched in full, sorted in memory by sortEventAggregations, and then cut into the
 * requested page. getStatus pings the cluster on its own. Every query method except
 * getEndpointSummary logs an IOException and then rethrows it.
 */
package portal.domain.report;

import armrlang.api.core.ArmrActionType;
import armrlang.api.core.ArmrSeverity;
import armrlang.java.ArmrPrimitives;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.histogram.ParsedDateHistogram;
import org.elasticsearch.search.aggregations.bucket.terms.IncludeExclude;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedLongTerms;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.Cardinality;
import org.elasticsearch.search.aggregations.metrics.ParsedTopHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Repository;

import portal.core.config.ElasticsearchProperties;
import portal.core.elasticsearch.ElasticsearchStatus;
import portal.core.exception.ErrorCode;
import portal.core.exception.InvalidOperationException;
import portal.domain.event.AbstractElasticsearchEventRepository;
import portal.domain.event.ElasticsearchEvent;
import portal.domain.event.EventFilter;
import portal.domain.instance.InstanceRepository;
import portal.domain.multitenancy.TenantIdentifierResolver;
import portal.domain.rule.ruleswizard.RulesWizardType;
import portal.domain.useraccount.AuditorService;

/**
 * Report queries over the event indices, sharing the Elasticsearch client, JSON mapper and filter
 * helpers of the event repository base class.
 */
@Repository
public class ElasticsearchEventReportRepository extends AbstractElasticsearchEventRepository {
    private static final Logger LOG = LoggerFactory.getLogger(ElasticsearchEventReportRepository.class);
    /**
     * Aggregation name used both to build the date histogram and to read it back from the
     * response, so the two must stay the same.
     */
    private static final String EVENTS_HIST_NAME = "events";

    /**
     * The esClient and mapper fields used by the methods below are the inherited ones that this
     * call sets.
     */
    @Autowired
    public ElasticsearchEventReportRepository(final RestHighLevelClient esClient,
                                              final ElasticsearchProperties esProperties,
                                              final ObjectMapper mapper,
                                              final TenantIdentifierResolver tenantIdentifierResolver,
                                              final InstanceRepository instanceRepository,
                                              final AuditorService auditorService) {
        super(esClient, esProperties, mapper, tenantIdentifierResolver, instanceRepository, auditorService);
    }

    /**
     * Returns a list of the latest events for each chain after applying the filter criteria
     *
     * @param filter   the criteria used to filter events
     * @param pageable the pagination criteria
     * @return the list of the latest events per chain
     * @throws IOException if there is an error interacting with Elasticsearch
     */
    public Page<EventChain> getEventChainReport(final EventFilter filter, final Pageable pageable) throws IOException {
        // Build the base query
        final SearchSourceBuilder source = new SearchSourceBuilder()
                .query(buildBoolQuery(filter))
                .size(0)
                .aggregation(AggregationBuilders.terms("chains")
                        .field("chain.keyword")
                        .size(10000)
                        .subAggregation(AggregationBuilders.topHits("topEvent")
                                .fetchSource(true)
                                .sort(ElasticsearchEvent.getTriggeredDateName(), SortOrder.DESC)
                                .size(1)));

        // Set the indices and indicesOptions
        final SearchRequest request = new SearchRequest(buildIndexNamesByFilter(filter))
                .indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN)
                .source(source);

        // The request asks for no hits (size 0), only aggregations: matching events are grouped
        // into at most 10000 buckets by chain.keyword, and each bucket keeps only its newest event
        // by triggered date. LENIENT_EXPAND_OPEN lets index names that match nothing or are
        // unavailable be skipped rather than fail the search.
        LOG.debug("getEventChainReport = " + request);

        try {
            // Get the aggregations
            final SearchResponse response = esClient.search(request, RequestOptions.DEFAULT);
            // This total is the number of matching events, not the number of chains.
            LOG.debug("getEventChainReport response count = " + response.getHits().getTotalHits().value);

            final Aggregations aggregations = response.getAggregations();

            // With no aggregations the result is an unpaged empty page, whatever pageable asked
            // for.
            if (aggregations == null) {
                return Page.empty();
            }

            // Convert the aggregations to EventChain list
            final List<EventChain> eventChains = new ArrayList<>();

            // Each bucket is one chain value; the cast to ParsedStringTerms matches the keyword
            // field used in the request.
            for (final Terms.Bucket chainsBucket : ((ParsedStringTerms) aggregations.get("chains")).getBuckets()) {
                // Index 0 is the newest event of the chain, because the top hits are sorted by
                // triggered date descending and limited to one; a terms bucket exists only when it
                // holds at least one event.
                final SearchHit hit = ((ParsedTopHits) chainsBucket.getAggregations().get("topEvent")).getHits().getAt(0);
                // The hit's source does not carry the document id, so it is copied onto the event
                // on the next line.
                final ElasticsearchEvent event = mapper.readValue(hit.getSourceAsString(), ElasticsearchEvent.class);
                event.setId(hit.getId());
                // The count is the bucket's doc count, the number of matching events in the chain,
                // not only the one kept.
                eventChains.add(new EventChain(event, chainsBucket.getDocCount()));
            }

            LOG.debug("getEventChainReport eventChains = " + eventChains.size());

            // Sorting the whole list in place before slicing makes the pages follow the requested
            // order across all chains, not just within one page.
            sortEventAggregations(eventChains, pageable);

            int pNumber = pageable.getPageNumber();
            int pSize = pageable.getPageSize();

            // Both ends are clamped to the list size. For example, with 45 chains, page 2 of size
            // 20 takes indices 40 to 45 (5 chains), and page 3 gives an empty slice while the
            // total still reports 45.
            return new PageImpl<>(eventChains.subList(Integer.min(pNumber * pSize, eventChains.size()), Integer.min(pSize * (pNumber + 1), eventChains.size())), pageable, eventChains.size());
        } catch (IOException e) {
            LOG.error("Events could not be aggregated for filter '{}'.", filter);
            throw e;
        }
    }

    /**
     * Sorts chain or trigger rows in place by the first sort order only. An unsorted request falls
     * back to severity descending, and an unknown property throws InvalidOperationException with
     * UNKNOWN_SORT_PARAM, which ends the whole report call.
     */
    private void sortEventAggregations(List<? extends EventChain> eventChains, final Pageable pageable) {
        if (pageable.getSort().isUnsorted()) {
            // default to 'severity DESC'
            eventChains.sort(new EventChainComparator.SeverityComparator(false));
        } else {
            // Any further sort orders after the first are ignored.
            final Sort.Order order = pageable.getSort().iterator().next();
            switch (order.getProperty()) {
                case "occurrences":
                    eventChains.sort(new EventChainComparator.OccurrencesComparator(order.isAscending()));
                    break;
                case "severity":
                    eventChains.sort(new EventChainComparator.SeverityComparator(order.isAscending()));
                    break;
                case "ruleName":
                    eventChains.sort(new EventChainComparator.RuleComparator(order.isAscending()));
                    break;
                case "modName":
                    eventChains.sort(new EventChainComparator.ModComparator(order.isAscending()));
                    break;
                case "date":
                    eventChains.sort(new EventChainComparator.TriggeredDateComparator(order.isAscending()));
                    break;
                case "trigger":
                    eventChains.sort(new EventChainComparator.TriggerComparator(order.isAscending()));
                    break;
                case "ruleType":
                    eventChains.sort(new EventChainComparator.RuleTypeComparator(order.isAscending()));
                    break;
                case "requestPath":
                    // nullsLast covers only null list entries and puts them last even when sorting
                    // descending; how a missing request path inside an entry compares is left to
                    // the wrapped comparator.
                    eventChains.sort(Comparator.nullsLast(new EventChainComparator.RequestPathComparator(order.isAscending())));
                    break;
                case "requestMethod":
                    eventChains.sort(Comparator.nullsLast(new EventChainComparator.RequestMethodComparator(order.isAscending())));
                    break;
                case "action":
                    eventChains.sort(new EventChainComparator.ActionComparator(order.isAscending()));
                    break;
                default:
                    throw new InvalidOperationException(ErrorCode.UNKNOWN_SORT_PARAM, String.format("Parameter '%s' is not recognised.", order.getProperty()));
            }
        }
    }

    /**
     * Returns the count of events aggregated over an hour or a day depending on the filter's period specified
     *
     * @param filter the criteria used to filter events
     * @return the result of the aggregation
     * @throws IOException if there is an error interacting with Elasticsearch
     */
    public EventsCount getEventCountInPeriod(final EventFilter filter) throws IOException {
        // The filter offset is in minutes; with none, buckets are cut in UTC. For example, an
        // offset of 90 becomes 5400 seconds, giving +01:30. ZoneOffset rejects totals beyond ±18
        // hours with a DateTimeException.
        final int offsetInSeconds = filter.getOffset().orElse(0) * 60;
        final ZoneOffset zoneOffset = ZoneOffset.ofTotalSeconds(offsetInSeconds);

        // The unit must be present, because Optional.get throws when it is empty. DAYS gives one
        // bucket per day, and any other unit gives one per hour. Keys are formatted in the offset
        // zone as "yyyy-MM-dd HH", so daily keys end in the hour at which that local day starts.
        final SearchSourceBuilder source = new SearchSourceBuilder()
                .query(buildBoolQuery(filter))
                .size(0)
                .aggregation(AggregationBuilders.dateHistogram(EVENTS_HIST_NAME)
                        .field(ElasticsearchEvent.getTriggeredDateName())
                        .fixedInterval(filter.getUnit().get().equals(ChronoUnit.DAYS)  ? DateHistogramInterval.DAY : DateHistogramInterval.HOUR)
                        .format("yyyy-MM-dd HH")
                        .timeZone(zoneOffset));

        // Set the indices and indicesOptions
        final SearchRequest request = new SearchRequest(buildIndexNamesByFilter(filter))
                .indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN)
                .source(source);

        LOG.debug("getEventCountInPeriod = " + request);

        try {
            final SearchResponse response = esClient.search(request, RequestOptions.DEFAULT);
            LOG.debug("getEventCountInPeriod response = " + response);

            // The result is built from the filter first, and its count map is filled in afterward.
            final EventsCount eventsCount = new EventsCount(filter);
            final Map<String, Long> eventCountMap = new HashMap<>();

            final Aggregations aggregations = response.getAggregations();
            // With no aggregations the map stays empty instead of returning early, so a non-null
            // EventsCount always comes back.
            if (aggregations != null) {
                for (final Histogram.Bucket eventBucket : ((ParsedDateHistogram) aggregations.get(EVENTS_HIST_NAME)).getBuckets()) {
                    // A date histogram also returns zero-count buckets for gaps between its first
                    // and last bucket, so only periods that have events reach the map.
                    if (eventBucket.getDocCount() > 0) {
                        eventCountMap.put(eventBucket.getKeyAsString(), eventBucket.getDocCount());
                    }
                }
            }
            eventsCount.setEventCountMap(eventCountMap);

            return eventsCount;
        } catch (IOException e) {
            LOG.error("Events could not be aggregated for filter '{}'.", filter);
            throw e;
        }
    }

    /**
     * Returns the status of the Elasticsearch availability
     *
     * @return the status of Elasticsearch
     */
    public ElasticsearchStatus getStatus() {
        // A ping that returns false and any exception thrown by it both map to NOT_AVAILABLE, so
        // callers never have to handle an error here.
        try {
            return esClient.ping(RequestOptions.DEFAULT) ? ElasticsearchStatus.AVAILABLE : ElasticsearchStatus.NOT_AVAILABLE;
        } catch (Exception e) {
            LOG.error("Error getting Elasticsearch status", e);
            return ElasticsearchStatus.NOT_AVAILABLE;
        }
    }

    /**
     * Returns a report grouped by triggers and nodes
     *
     * @param filter   the base filter criteria
     * @param pageable the pagination criteria
     * @return the report containing summary information for all triggers
     * @throws IOException if there is an error interacting with Elasticsearch
     */
    public Page<TriggerReport> getTriggerReport(final EventFilter filter, final Pageable pageable) throws IOException {
        // Build the base query
        final SearchSourceBuilder source = new SearchSourceBuilder()
                .query(buildBoolQuery(filter))
                .size(0)
                .aggregation(AggregationBuilders.terms("chains")
                        .field("chain.keyword")
                        .size(1000)
                        .subAggregation(AggregationBuilders.terms("triggers")
                                .field(ElasticsearchEvent.getTriggerNameAsKeyword())
                                .size(1000)
                                .subAggregation(AggregationBuilders.terms("nodes")
                                        .field(ElasticsearchEvent.getNodeIdName())
                                        .size(1000)
                                        .subAggregation(AggregationBuilders.topHits("topEvent")
                                                .fetchSource(true)
                                                .sort(ElasticsearchEvent.getTriggeredDateName(), SortOrder.DESC)
                                                .size(1)))));

        // Set the indices and indicesOptions
        final SearchRequest request = new SearchRequest(buildIndexNamesByFilter(filter))
                .indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN)
                .source(source);

        // The request nests three levels: chain, then trigger name, then node id, each limited to
        // 1000 buckets. Under each node bucket only the newest event is fetched.
        LOG.debug("getTriggerReport = " + request);

        try {
            // Get the aggregations
            final SearchResponse response = esClient.search(request, RequestOptions.DEFAULT);
            LOG.debug("getTriggerReport response count = " + response.getHits().getTotalHits().value);
            final Aggregations aggregations = response.getAggregations();

            if (aggregations == null) {
                return Page.empty();
            }

            // Convert the aggregations to TriggerReport list
            final List<TriggerReport> triggerReports = new ArrayList<>();

            // One TriggerReport is made per chain and trigger pair, so the same trigger in two
            // chains gives two rows.
            for (final Terms.Bucket chainsBucket : ((ParsedStringTerms) aggregations.get("chains")).getBuckets()) {
                for (final Terms.Bucket triggersBucket : ((ParsedStringTerms) chainsBucket.getAggregations().get("triggers")).getBuckets()) {
                    // This counts all events of the pair across every node, including nodes beyond
                    // the 1000 node buckets returned.
                    final long triggerCount = triggersBucket.getDocCount();
                    ElasticsearchEvent latestEvent = null;
                    // Maps each node id to the number of events for this pair on that node.
                    final Map<Integer, Long> agentCountMap = new HashMap<>();

                    // The node id field is numeric, so its buckets parse as ParsedLongTerms.
                    for (final Terms.Bucket nodesBucket : ((ParsedLongTerms) triggersBucket.getAggregations().get("nodes")).getBuckets()) {
                        final SearchHit hit = ((ParsedTopHits) nodesBucket.getAggregations().get("topEvent")).getHits().getAt(0);
                        final ElasticsearchEvent event = mapper.readValue(hit.getSourceAsString(), ElasticsearchEvent.class);
                        event.setId(hit.getId());

                        agentCountMap.put(nodesBucket.getKeyAsNumber().intValue(), nodesBucket.getDocCount());

                        // Keeps the newest event seen across the node buckets; on equal dates the
                        // earlier bucket wins.
                        if (latestEvent == null || event.getTriggeredDate().isAfter(latestEvent.getTriggeredDate())) {
                            latestEvent = event;
                        }
                    }

                    // If the trigger bucket has no node buckets (its events carry no node id),
                    // latestEvent is still null here.
                    triggerReports.add(new TriggerReport(latestEvent, triggerCount, agentCountMap));
                }
            }

            // TriggerReport rows go through the same sorting as chains, so the same sort
            // properties and the same default apply.
            sortEventAggregations(triggerReports, pageable);

            int pNumber = pageable.getPageNumber();
            int pSize = pageable.getPageSize();
            
            // Paged the same way as the chain report: both slice ends are clamped to the row
            // count.
            return new PageImpl<>(triggerReports.subList(Integer.min(pNumber * pSize, triggerReports.size()), Integer.min(pSize * (pNumber + 1), triggerReports.size())), pageable, triggerReports.size());
        } catch (IOException ex) {
            LOG.error("getTriggerReport error: {}", ex.getMessage());
            throw ex;
        }
    }

    /**
     * Returns each value's toString followed by one extra entry, "Unknown". For example, three
     * enum constants give four strings. Used as a terms include list, the extra entry keeps the
     * bucket that the missing setting creates for events without the field.
     */
    String[] includedBuckets(final Object[] values) {
        final String[] includedBuckets = new String[values.length+1];

        for (int i = 0; i < values.length; i++) {
            includedBuckets[i] = values[i].toString();
        }
        includedBuckets[includedBuckets.length-1] = "Unknown";

        return includedBuckets;
    }

    // Severity Summary

    /**
     * Returns a summary of events by severity
     *
     * @param filter the base filter criteria
     * @return the summary of events by severity
     * @throws IOException if there is an error interacting with Elasticsearch
     */
    public SeveritySummary getSeveritySummary(final EventFilter filter) throws IOException {
        // The include list limits buckets to the names of the ArmrSeverity constants plus
        // "Unknown", and missing("Unknown") counts events with no severity under that same key.
        final SearchSourceBuilder source = new SearchSourceBuilder()
                .query(buildBoolQuery(filter))
                .size(0)
                .aggregation(AggregationBuilders.terms("severities")
                        .field(ElasticsearchEvent.getSeverityNameAsKeyword())
                        .includeExclude(new IncludeExclude(includedBuckets(ArmrSeverity.values()), null)) // only return buckets for known severities
                        .missing("Unknown")); // treat missing severity as a separate bucket

        // Set the indices and indicesOptions
        final SearchRequest request = new SearchRequest(buildIndexNamesByFilter(filter))
                .indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN)
                .source(source);

        LOG.debug("getSeveritySummary = " + request);

        try {
            final SearchResponse response = esClient.search(request, RequestOptions.DEFAULT);
            LOG.debug("getSeveritySummary response = " + response);

            final Aggregations aggregations = response.getAggregations();

            if (aggregations == null) {
                return SeveritySummary.EMPTY;
            }

            final SeveritySummary severitySummary = new SeveritySummary();

            for (final Terms.Bucket severityBucket : ((ParsedStringTerms) aggregations.get("severities")).getBuckets()) {
                // Each bucket key string is turned back into an ArmrSeverity through an
                // ArmrConstant before its count is added. Unlike the action summary, no exception
                // from this conversion is caught.
                severitySummary.add(ArmrSeverity.fromConstant(ArmrPrimitives.newArmrConstant(severityBucket.getKeyAsString())), severityBucket.getDocCount());
            }

            return severitySummary;
        } catch (IOException ex) {
            LOG.error("getSeveritySummary error: {}", ex.getMessage());
            throw ex;
        }
    }

    // Action Summary

    /**
     * Returns a summary of the actions taken by event
     *
     * @param filter the base filter criteria
     * @return the summary of actions taken by event
     * @throws IOException if there is an error interacting with Elasticsearch
     */
    public ActionSummary getActionSummary(final EventFilter filter) throws IOException {
        // Same shape as the severity summary but over metadata.act.keyword: only known action
        // names plus "Unknown" are kept, and events without an action land in "Unknown".
        final SearchSourceBuilder source = new SearchSourceBuilder()
                .query(buildBoolQuery(filter))
                .size(0)
                .aggregation(AggregationBuilders.terms("actions")
                        .field("metadata.act.keyword")
                        .includeExclude(new IncludeExclude(includedBuckets(ArmrActionType.values()), null)) // only return buckets for known actions
                        .missing("Unknown")); // treat missing action as a separate bucket

        // Set the indices and indicesOptions
        final SearchRequest request = new SearchRequest(buildIndexNamesByFilter(filter))
                .indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN)
                .source(source);

        LOG.debug("getActionSummary = " + request);

        try {
            final SearchResponse response = esClient.search(request, RequestOptions.DEFAULT);
            LOG.debug("getActionSummary response = " + response);

            final Aggregations aggregations = response.getAggregations();

            if (aggregations == null) {
                return ActionSummary.EMPTY;
            }

            final ActionSummary actionSummary = new ActionSummary();

            for (final Terms.Bucket actionBucket : ((ParsedStringTerms) aggregations.get("actions")).getBuckets()) {
                // The default label covers any key that fromConstant rejects with
                // IllegalArgumentException, such as the "Unknown" bucket itself, so such buckets
                // are added instead of failing the whole summary.
                String action = "Unknown";

                try {
                    action = ArmrActionType.fromConstant(ArmrPrimitives.newArmrConstant(actionBucket.getKeyAsString())).toString();
                } catch (IllegalArgumentException e) {
                    // Leave as unknown
                }
                actionSummary.add(action, actionBucket.getDocCount());
            }
            return actionSummary;
        } catch (IOException ex) {
            LOG.error("getActionSummary error: {}", ex.getMessage());
            throw ex;
        }
    }

    // Rule Summary

    /**
     * Returns a summary of unique rules per rule type by event
     *
     * @param filter the base filter criteria
     * @return the summary of unique rules per rule type by event
     * @throws IOException if there is an error interacting with Elasticsearch
     */
    public RuleSummary getRuleSummary(final EventFilter filter, final Pageable pageable) throws IOException {
        // The terms aggregation returns at most a page size of rule types. The cardinality
        // aggregation counts distinct rule names over every matching event, regardless of that
        // limit; Elasticsearch cardinality is approximate for large counts.
        final SearchSourceBuilder source = new SearchSourceBuilder()
                .query(buildBoolQuery(filter))
                .size(0)
                .aggregation(AggregationBuilders.terms("ruleTypes")
                        .field(ElasticsearchEvent.getRuleTypeName())
                        .size(pageable.getPageSize()))
                .aggregation(AggregationBuilders.cardinality("uniqueRulesCount")
                        .field(ElasticsearchEvent.getRuleNameAsKeyword()));

        // Set the indices and indicesOptions
        final SearchRequest request = new SearchRequest(buildIndexNamesByFilter(filter))
                .indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN)
                .source(source);

        LOG.debug("getRuleSummary = " + request);

        try {
            final SearchResponse response = esClient.search(request, RequestOptions.DEFAULT);
            LOG.debug("getRuleSummary response = " + response);

            final Aggregations aggregations = response.getAggregations();
            
            if (aggregations == null) {
                return RuleSummary.EMPTY;
            }

            final RuleSummary ruleSummary = new RuleSummary();

            // valueOf needs an exact, case-sensitive match with a RulesWizardType constant name;
            // any other key is dropped, but the total rule count still includes its rules.
            for (final Terms.Bucket ruleTypeBucket : ((ParsedStringTerms) aggregations.get("ruleTypes")).getBuckets()) {
                try {
                    ruleSummary.add(RulesWizardType.valueOf(ruleTypeBucket.getKeyAsString()), ruleTypeBucket.getDocCount());
                }catch (IllegalArgumentException e) {
                    // skip unknown rule types
                }
            }

            final long uniqueRulesCount = ((Cardinality) aggregations.get("uniqueRulesCount")).getValue();
            ruleSummary.setTotalRules(uniqueRulesCount);

            return ruleSummary;
        } catch (IOException ex) {
            LOG.error("getRuleSummary error: {}", ex.getMessage());
            throw ex;
        }
    }

    // Trigger Summary

    /**
     * Returns a summary of unique triggers per event
     *
     * @param filter the base filter criteria
     * @return the summary of unique triggers per event
     * @throws IOException if there is an error interacting with Elasticsearch
     */
    public TriggerSummary getTriggerSummary(final EventFilter filter, final Pageable pageable) throws IOException {
        // Trigger names are bucketed up to the page size, and their distinct count is taken
        // separately over every matching event, so the total can be larger than the number of
        // entries added.
        final SearchSourceBuilder source = new SearchSourceBuilder()
                .query(buildBoolQuery(filter))
                .size(0)
                .aggregation(AggregationBuilders.terms("triggers")
                        .field(ElasticsearchEvent.getTriggerNameAsKeyword())
                        .size(pageable.getPageSize()))
                .aggregation(AggregationBuilders.cardinality("triggersCount")
                        .field(ElasticsearchEvent.getTriggerNameAsKeyword()));

        // Set the indices and indicesOptions
        final SearchRequest request = new SearchRequest(buildIndexNamesByFilter(filter))
                .indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN)
                .source(source);

        LOG.debug("getTriggerSummary = " + request);

        try {
            final SearchResponse response = esClient.search(request, RequestOptions.DEFAULT);
            LOG.debug("getTriggerSummary response = " + response);

            final Aggregations aggregations = response.getAggregations();

            if (aggregations == null) {
                return TriggerSummary.EMPTY;
            }

            final TriggerSummary triggerSummary = new TriggerSummary();

            // Buckets arrive in Elasticsearch terms order, which by default is highest doc count
            // first, and are added in that order.
            for (final Terms.Bucket triggerBucket : ((ParsedStringTerms) aggregations.get("triggers")).getBuckets()) {
                triggerSummary.add(triggerBucket.getKeyAsString(), triggerBucket.getDocCount());
            }

            final long triggersCount = ((Cardinality) aggregations.get("triggersCount")).getValue();
            triggerSummary.setTotal(triggersCount);

            return triggerSummary;
        } catch (IOException ex) {
            LOG.error("getTriggerSummary error: {}", ex.getMessage());
            throw ex;
        }
    }

    // Endpoints Summary

    /**
     * Returns a summary of unique endpoints per event
     *
     * @param filter the base filter criteria
     * @return the summary of endpoints and the number of events per endpoint
     * @throws IOException if there is an error interacting with Elasticsearch
     */
    public EndpointSummary getEndpointSummary(final EventFilter filter, final Pageable pageable) throws IOException {
        // Endpoints are bucketed by request URI up to the page size, and their distinct count is
        // taken over every matching event.
        final SearchSourceBuilder source = new SearchSourceBuilder()
                .query(buildBoolQuery(filter))
                .size(0)
                .aggregation(AggregationBuilders.terms("endpoints")
                        .field("metadata.httpRequestUri.keyword")
                        .size(pageable.getPageSize()))
                .aggregation(AggregationBuilders.cardinality("uniqueEndpointsCount")
                        .field("metadata.httpRequestUri.keyword"));

        // Set the indices and indicesOptions
        final SearchRequest request = new SearchRequest(buildIndexNamesByFilter(filter))
                .indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN)
                .source(source);

        LOG.debug("getEndpointSummary = " + request);

        // Here there is no try block, so an IOException reaches the caller without the error log
        // that the other summaries write.
        final SearchResponse response = esClient.search(request, RequestOptions.DEFAULT);
        LOG.debug("getEndpointSummary response = " + response);

        final Aggregations aggregations = response.getAggregations();

        if (aggregations == null) {
            return EndpointSummary.EMPTY;
        }

        final EndpointSummary endpointSummary = new EndpointSummary();

        for (final Terms.Bucket endpointBucket : ((ParsedStringTerms) aggregations.get("endpoints")).getBuckets()) {
            endpointSummary.add(endpointBucket.getKeyAsString(), endpointBucket.getDocCount());
        }

        final long uniqueEndpointsCount = ((Cardinality) aggregations.get("uniqueEndpointsCount")).getValue();
        endpointSummary.setUniqueEndpoints(uniqueEndpointsCount);

        // set total events
        endpointSummary.setTotalEvents(response.getHits().getTotalHits().value);

        return endpointSummary;
    }
}
