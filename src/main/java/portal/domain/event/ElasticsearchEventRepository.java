/*
 * Reads event documents from Elasticsearch for the portal's event views and deletes old event
 * indices. The inherited helpers turn an EventFilter into a bool query and a set of index names.
 * search, findAll and count all send that query with lenient index options, so missing indices do
 * not fail the request. Two script sorts rank severity and rule type by fixed scores; they are
 * built once after injection and shared by every request. purgeEventIndices is independent of the
 * query path: it lists indices matching the wildcard pattern and deletes those dated before a
 * cutoff.
 */
package portal.domain.event;

import armrlang.api.core.ArmrSeverity;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.client.core.CountResponse;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetIndexResponse;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.Scroll;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.ScriptSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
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
import portal.core.exception.ErrorCode;
import portal.core.exception.InvalidOperationException;
import portal.domain.instance.InstanceRepository;
import portal.domain.multitenancy.TenantIdentifierResolver;
import portal.domain.rule.ruleswizard.RulesWizardType;
import portal.domain.useraccount.AuditorService;

@Repository
public class ElasticsearchEventRepository extends AbstractElasticsearchEventRepository {

    private static final Logger LOG = LoggerFactory.getLogger(ElasticsearchEventRepository.class);

    /**
     * Also the page size of each scroll batch in findAll. Both this and MAX_EVENT_COUNT are
     * non-final statics, and MAX_EVENT_COUNT is computed once from this value when the class
     * loads.
     */
    static int SCROLL_BATCH_SIZE = 10_000;          // Use this size per batch in ES queries
    /**
     * 10 × 10,000 gives a cap of 100,000 events. findAll checks the cap before fetching each
     * batch, so with full batches it stops after exactly ten.
     */
    static int MAX_EVENT_COUNT = SCROLL_BATCH_SIZE * 10;     // Limit maximum number of events

    private ScriptSortBuilder severitySortOrderBuilder;
    private ScriptSortBuilder ruleTypeSortOrderBuilder;

    @Autowired
    public ElasticsearchEventRepository(RestHighLevelClient esClient, ObjectMapper mapper,
                                        ElasticsearchProperties esProperties, TenantIdentifierResolver tenantIdentifierResolver,
                                        InstanceRepository instanceRepository, AuditorService auditorService) {
        // The client, mapper and properties go to the superclass, which holds the esClient and
        // mapper fields used below.
        super(esClient, esProperties, mapper, tenantIdentifierResolver, instanceRepository, auditorService);
    }

    /**
     * Spring calls this once after construction. Any search sorted by severity or ruleType before
     * this runs would pass a null sort builder.
     */
    @PostConstruct
    private void initializeCustomSortBuilders() {
        createSeveritySortOrderBuilder();
        createRuleTypeSortOrderBuilder();
    }

    private void createSeveritySortOrderBuilder() {
        Map<String, Integer> scoreMap = new HashMap<>();
        // Scores are the declared order reversed, so the first declared severity scores highest.
        // With four values, ordinal 0 scores 4 and ordinal 3 scores 1.
        int maxScore = ArmrSeverity.values().length;
        for (ArmrSeverity severity : ArmrSeverity.values()) {
            // The key is the enum's toString. A document only gets its score when its
            // severity.keyword value equals that string exactly.
            scoreMap.put(severity.toString(), maxScore - severity.ordinal());
        }

        Map<String, Object> scriptParams = Collections.singletonMap("scores", scoreMap);
        // Severities not in the map score 0, so they sort below every known severity in descending
        // order and above them in ascending order.
        String scriptStr =
                "if(params.scores.containsKey(doc['severity.keyword'].value)) " + "{ return params.scores[doc['severity" +
                        ".keyword'].value]; } " + "return 0;";
        Script script = new Script(ScriptType.INLINE, "painless", scriptStr, scriptParams);
        severitySortOrderBuilder = SortBuilders.scriptSort(script, ScriptSortBuilder.ScriptSortType.NUMBER);
    }

    private void createRuleTypeSortOrderBuilder() {
        // The map is keyed by enum name, and each value is that type's getSortOrder, so the
        // relative order comes entirely from RulesWizardType.
        Map<String, Integer> scoreMap =
                Arrays.stream(RulesWizardType.values()).collect(Collectors.toMap(RulesWizardType::name,
                        RulesWizardType::getSortOrder));
        Map<String, Object> scriptParams = Collections.singletonMap("scores", scoreMap);
        // The size check gives events with no ruleType value a score of 0 instead of reading an
        // empty field.
        String scriptStr =
                "if(doc['ruleType'].size() > 0 && params.scores.containsKey(doc['ruleType'].value)) {" +
                        " return params.scores[doc['ruleType'].value]; } return 0;";
        Script script = new Script(ScriptType.INLINE, "painless", scriptStr, scriptParams);
        ruleTypeSortOrderBuilder = SortBuilders.scriptSort(script, ScriptSortBuilder.ScriptSortType.NUMBER);
    }

    /**
     * Returns one page of events plus the total hit count, which lets PageImpl work out the number
     * of pages.
     */
    public Page<ElasticsearchEvent> search(EventFilter filter, Pageable pageable) throws IOException {

        BoolQueryBuilder boolQueryBuilder = buildBoolQuery(filter);
        SearchSourceBuilder source = new SearchSourceBuilder().query(boolQueryBuilder);

        // The offset is page number times page size. For example, page 2 with size 20 skips 40
        // hits and returns hits 40 to 59.
        source.from(pageable.getPageNumber() * pageable.getPageSize());
        source.size(pageable.getPageSize());
        buildEventSort(source, pageable.getSort());

        // LENIENT_EXPAND_OPEN ignores index names that do not exist or are closed and expands
        // wildcards to open indices. A filter that covers days with no index therefore still
        // returns results.
        SearchRequest request =
                new SearchRequest(buildIndexNamesByFilter(filter)).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN).source(source);

        LOG.debug("search = " + request);

        try {
            SearchResponse response = esClient.search(request, RequestOptions.DEFAULT);

            LOG.debug("response = " + response);

            List<ElasticsearchEvent> resultsList = new ArrayList<>();

            SearchHits hits = response.getHits();

            for (SearchHit hit : hits.getHits()) {
                // The id is set separately because the document's _id comes from the hit metadata,
                // not from the JSON source.
                ElasticsearchEvent elasticsearchEvent =
                        mapper.readValue(hit.getSourceAsString(), ElasticsearchEvent.class);

                elasticsearchEvent.setId(hit.getId());
                resultsList.add(elasticsearchEvent);
            }

            return new PageImpl<>(resultsList, pageable, hits.getTotalHits().value);
        } catch (IOException ex) {
            // The error is logged here and then rethrown unchanged, so callers still receive the
            // IOException.
            LOG.error("Event Search error: {}", ex.getMessage());
            throw ex;
        }
    }

    /**
     * Only one sort key is honoured. The public property names from the request are mapped to
     * index field names or to the prebuilt script sorts.
     */
    private void buildEventSort(SearchSourceBuilder sourceBuilder, Sort sort) {
        if (sort.isUnsorted()) {
            // With no sort requested, the newest triggered events come first.
            sourceBuilder.sort(ElasticsearchEvent.getTriggeredDateName(), SortOrder.DESC);
            return;
        }

        // Only the first order is read; any further sort orders in the request are ignored.
        Sort.Order order = sort.iterator().next();
        SortOrder sortOrder = order.isAscending() ? SortOrder.ASC : SortOrder.DESC;

        switch (order.getProperty()) {
            case "date":
                sourceBuilder.sort(ElasticsearchEvent.getTriggeredDateName(), sortOrder);
                break;
            case "nodeId":
                sourceBuilder.sort(ElasticsearchEvent.getNodeIdName(), sortOrder);
                break;
            case "modName":
                sourceBuilder.sort(ElasticsearchEvent.getModNameAsKeyword(), sortOrder);
                break;
            case "ruleName":
                sourceBuilder.sort(ElasticsearchEvent.getRuleNameAsKeyword(), sortOrder);
                break;
            case "severity":
                // order() sets the direction on the shared script sort instance before it is added
                // to this request.
                sourceBuilder.sort(severitySortOrderBuilder.order(sortOrder));
                break;
            case "armrVersion":
                sourceBuilder.sort(ElasticsearchEvent.getModVersionName(), sortOrder);
                break;
            case "eventType":
                // Event type, trigger and the metadata fields below may be absent from some
                // documents, so they use sortWithMissing.
                sourceBuilder.sort(sortWithMissing(ElasticsearchEvent.getEventTypeNameAsKeyword(), sortOrder));
                break;
            case "trigger":
                sourceBuilder.sort(sortWithMissing(ElasticsearchEvent.getTriggerNameAsKeyword(), sortOrder));
                break;
            case "ruleType":
                sourceBuilder.sort(ruleTypeSortOrderBuilder.order(sortOrder));
                break;
            case "requestPath":
                sourceBuilder.sort(sortWithMissing("metadata.httpRequestUri.keyword", sortOrder));
                break;
            case "requestMethod":
                sourceBuilder.sort(sortWithMissing("metadata.httpRequestMethod.keyword", sortOrder));
                break;
            case "action":
                sourceBuilder.sort(sortWithMissing("metadata.act.keyword", sortOrder));
                break;
            default:
                // An unrecognised sort property fails the request with UNKNOWN_SORT_PARAM instead
                // of falling back to the default sort.
                throw new InvalidOperationException(ErrorCode.UNKNOWN_SORT_PARAM,
                        String.format("Parameter '%s' is not recognised.", order.getProperty()));

        }
    }

    private SortBuilder<?> sortWithMissing(String field, SortOrder sortOrder) {
        // unmappedType("keyword") stops an index without this field from failing the sort. Missing
        // values go first when ascending and last when descending, so they always rank as the
        // lowest.
        return new FieldSortBuilder(field).order(sortOrder).unmappedType("keyword")
                .missing(sortOrder == SortOrder.ASC ? "_first" : "_last");
    }

    /**
     * Collects every matching event using the scroll API, in batches of SCROLL_BATCH_SIZE, up to
     * MAX_EVENT_COUNT. The same filter and sort rules as search apply.
     */
    public List<ElasticsearchEvent> findAll(EventFilter filter, Sort sort) throws IOException {

        BoolQueryBuilder boolQueryBuilder = buildBoolQuery(filter);
        // Each scroll request renews the one-minute keep-alive, so processing one batch must take
        // less than a minute.
        Scroll scroll = new Scroll(TimeValue.timeValueMinutes(1L));

        SearchSourceBuilder source =
                new SearchSourceBuilder().query(boolQueryBuilder).size(SCROLL_BATCH_SIZE);

        buildEventSort(source, sort);

        SearchRequest request =
                new SearchRequest(buildIndexNamesByFilter(filter)).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN).source(source);

        LOG.debug("findAll request = " + request);

        request.scroll(scroll);

        try {
            SearchResponse response = esClient.search(request, RequestOptions.DEFAULT);
            String scrollId = response.getScrollId();

            List<ElasticsearchEvent> resultsList = new ArrayList<>();
            SearchHit[] searchHits = response.getHits().getHits();
            // A scroll context is only cleared when the first response reported at least one hit.
            boolean clearRequired = response.getHits().getTotalHits().value > 0;

            // The loop ends on an empty batch or once the cap is reached. Each pass fetches the
            // next batch even when that batch will not be used.
            while (searchHits != null && searchHits.length > 0 && resultsList.size() < MAX_EVENT_COUNT) {
                for (SearchHit hit : searchHits) {
                    ElasticsearchEvent elasticsearchEvent =
                            mapper.readValue(hit.getSourceAsString(), ElasticsearchEvent.class);
                    elasticsearchEvent.setId(hit.getId());

                    resultsList.add(elasticsearchEvent);
                }
                SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId);
                scrollRequest.scroll(scroll);
                response = esClient.scroll(scrollRequest, RequestOptions.DEFAULT);
                // The scroll id is updated after every call, so the clear below releases the most
                // recent context.
                scrollId = response.getScrollId();
                searchHits = response.getHits().getHits();
            }

            if (clearRequired) {
                ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
                clearScrollRequest.addScrollId(scrollId);
                esClient.clearScroll(clearScrollRequest, RequestOptions.DEFAULT);
            }

            return resultsList;
        } catch (IOException ex) {
            LOG.error("Event Search error: {}", ex.getMessage());
            throw ex;
        }
    }

    /**
     * Purges all event indices that are older than purge_interval_days
     *
     * @param purgeIntervalDays The age in days of indices to purge.
     */
    public void purgeEventIndices(int purgeIntervalDays) throws IOException {
        // Errors while listing indices propagate. Errors while deleting a single index are only
        // logged, and the loop moves on to the next index.
        LOG.info("Looking up indices " + getIndexWithWildcard());
        GetIndexRequest getIndexRequest =
                new GetIndexRequest(getIndexWithWildcard()).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
        GetIndexResponse response = esClient.indices().get(getIndexRequest, RequestOptions.DEFAULT);

        // The cutoff counts back from the current date in the JVM's default zone.
        LocalDate indexCutoff = LocalDate.now().minusDays(purgeIntervalDays);
        LOG.info("Purging indices older than " + indexCutoff);
        for (String index : response.getIndices()) {
            LocalDate indexDate = getIndexDate(index);
            // isBefore is strict. With 30 days, an index dated 31 days ago is deleted and one
            // dated exactly 30 days ago is kept.
            if (indexDate.isBefore(indexCutoff)) {
                LOG.info("Purging index " + index);
                try {
                    esClient.indices().delete(new DeleteIndexRequest(index), RequestOptions.DEFAULT);
                    LOG.info("Successfully purged index " + index);
                } catch (IOException ioEx) {
                    LOG.info("Error purging index " + index, ioEx);
                }
            }
        }
    }

    /**
     * Counts with the same query and index selection as search, without fetching any documents.
     */
    public long count(EventFilter filter) throws IOException {

        SearchSourceBuilder source = new SearchSourceBuilder().query(buildBoolQuery(filter));
        CountRequest request =
                new CountRequest(buildIndexNamesByFilter(filter)).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN).source(source);

        LOG.debug("count request = " + request.source().toString());

        CountResponse response = esClient.count(request, RequestOptions.DEFAULT);

        LOG.debug("count response = " + response);

        return response.getCount();
    }

}
