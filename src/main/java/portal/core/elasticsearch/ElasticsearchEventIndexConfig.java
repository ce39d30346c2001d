/*
 * Sets up Elasticsearch for event data: ingest pipelines, the event index template, and the
 * settings and mappings of indices that already exist. configureEventIndex runs four steps in a
 * fixed order, and each step reads a JSON resource from the classpath and sends it through the
 * shared client. The isMultiTenantMode flag picks the path. When it is true, the pipeline and
 * update steps return at once and the template is sent with its default_pipeline cleared. When it
 * is false, every step runs. Failures while creating pipelines or the template reach the caller,
 * while errors during the updates are swallowed or only logged.
 */
package portal.core.elasticsearch;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.action.ingest.PutPipelineRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.PutIndexTemplateRequest;
import org.elasticsearch.client.indices.PutMappingRequest;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.XContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;
import org.springframework.util.FileCopyUtils;

import portal.core.config.ElasticsearchProperties;

@Component
public class ElasticsearchEventIndexConfig {

    private static final Logger LOG = LoggerFactory.getLogger(ElasticsearchEventIndexConfig.class);

    @Autowired
    private RestHighLevelClient                 esClient;

    @Autowired
    private ElasticsearchProperties             esProperties;

    @Value("classpath:elasticsearch/event-pipeline.json")
    private Resource                            eventPipelineFile;

    @Value("classpath:elasticsearch/event-cef-parser-pipeline.json")
    private Resource                            eventCefParserPipelineFile;

    @Value("classpath:elasticsearch/event-chain-pipeline.json")
    private Resource                            eventChainPipelineFile;

    @Value("classpath:elasticsearch/event-trigger-pipeline.json")
    private Resource                            eventTriggerPipelineFile;

    @Value("classpath:elasticsearch/event-ruleType-pipeline.json")
    private Resource                            eventRuleTypePipelineFile;

    @Value("classpath:elasticsearch/event-template.json")
    private Resource                            eventTemplateFile;

    @Value("classpath:elasticsearch/event-ruleType-mapping.json")
    private Resource                            eventRuleTypeMappingFile;

    /**
     * Read from portal.multitenancy.enabled with no default in the placeholder, so the property
     * must be present for this bean to be created.
     */
    @Value("${portal.multitenancy.enabled}")
    private boolean isMultiTenantMode;

    /**
     * Creates all the required Ingest Pipelines and Index Templates when the application initially starts.
     * 
     * Status errors from Elasticsearch while updating existing indices are ignored so that the
     * application can start up.
     * 
     * @throws IOException
     */
    public void configureEventIndex() throws IOException {
        // Pipelines go first, so event_pipeline, which updateExistingEventSettings sets as the
        // default, is stored before any index is pointed at it.
        createEventIngestPipeline();
        configureEventTemplate();

        // update existing indices
        updateExistingEventSettings();
        // Runs even if the settings update failed, because that step catches its own errors.
        updateExistingEventMappings();
    }

    /**
     * Configure Ingest Pipelines in single tenant mode.
     */
    private void createEventIngestPipeline() throws IOException {
        // In multi-tenant mode no pipeline is sent at all.
        if (isMultiTenantMode) {
            return;
        }

        LOG.debug("Creating ingest pipelines");

        LOG.debug(" - Creating pipeline from " + eventPipelineFile);
        // Each pipeline is stored under a fixed id, so every run sends the current file contents
        // under the same id again.
        PutPipelineRequest putPipelineRequest = new PutPipelineRequest(
                "event_pipeline",
                new BytesArray(FileCopyUtils.copyToByteArray(eventPipelineFile.getInputStream())),
                XContentType.JSON);
        // No try surrounds these calls, so an error here ends the method, and the later pipelines
        // and the template step are never reached.
        esClient.ingest().putPipeline(putPipelineRequest, RequestOptions.DEFAULT);

        LOG.debug(" - Creating pipeline from " + eventCefParserPipelineFile);
        putPipelineRequest = new PutPipelineRequest(
                "event_cef_parser_pipeline",
                new BytesArray(FileCopyUtils.copyToByteArray(eventCefParserPipelineFile.getInputStream())),
                XContentType.JSON);
        esClient.ingest().putPipeline(putPipelineRequest, RequestOptions.DEFAULT);

        LOG.debug(" - Creating pipeline from " + eventChainPipelineFile);
        putPipelineRequest = new PutPipelineRequest(
                "event_chain_pipeline",
                new BytesArray(FileCopyUtils.copyToByteArray(eventChainPipelineFile.getInputStream())),
                XContentType.JSON);
        esClient.ingest().putPipeline(putPipelineRequest, RequestOptions.DEFAULT);

        LOG.debug(" - Creating pipeline from " + eventTriggerPipelineFile);
        putPipelineRequest = new PutPipelineRequest(
                "event_trigger_pipeline",
                new BytesArray(FileCopyUtils.copyToByteArray(eventTriggerPipelineFile.getInputStream())),
                XContentType.JSON);
        esClient.ingest().putPipeline(putPipelineRequest, RequestOptions.DEFAULT);

        LOG.debug(" - Creating pipeline from " + eventRuleTypePipelineFile);
        putPipelineRequest = new PutPipelineRequest(
                "event_ruleType_pipeline",
                new BytesArray(FileCopyUtils.copyToByteArray(eventRuleTypePipelineFile.getInputStream())),
                XContentType.JSON);
        esClient.ingest().putPipeline(putPipelineRequest, RequestOptions.DEFAULT);

        LOG.debug("Successfully created ingest pipelines");
    }

    /**
     * Configure Event Index Template; in multi-tenant mode without a default pipeline.
     */
    private void configureEventTemplate() throws IOException {
        LOG.debug("Creating event template from " + eventTemplateFile);

        final PutIndexTemplateRequest putIndexTemplateRequest = new PutIndexTemplateRequest("events-template");

        // The template is parsed into an ordered map rather than sent as raw bytes, so
        // multi-tenant mode can edit it first; v2() is the map, and v1() is the detected content
        // type.
        Map<String, Object> templateSource = XContentHelper.convertToMap(
                new BytesArray(FileCopyUtils.copyToByteArray(eventTemplateFile.getInputStream())),
                true,
                XContentType.JSON).v2();

        if (isMultiTenantMode) {
            // clear index.default_pipeline when in multi-tenant mode.
            Map<String, Object> settings = (Map<String, Object>)templateSource.get("settings");
            Map<String, Object> index = (Map<String, Object>)settings.get("index");
            // The key is kept with a null value rather than removed, so the request carries
            // default_pipeline as null.
            index.put("default_pipeline", null);
        }

        putIndexTemplateRequest.source(templateSource);
        // Errors from this request reach the caller, unlike those of the two update steps below.
        esClient.indices().putTemplate(putIndexTemplateRequest, RequestOptions.DEFAULT);

        LOG.debug("Successfully created event template");
    }

    /**
     * Update Event Indices when Elasticsearch Indices exist in single tenant mode.
     */
    private void updateExistingEventSettings() {
        if (isMultiTenantMode) {
            return;
        }

        // Targets the indices named by esProperties.getIdxPrefixWithWildcard() and sets only
        // index.default_pipeline, leaving their other settings untouched.
        final UpdateSettingsRequest updateSettingsRequest = new UpdateSettingsRequest(esProperties.getIdxPrefixWithWildcard());
        final Settings.Builder settingsBuilder = Settings.builder()
                .put("index.default_pipeline", "event_pipeline");

        updateSettingsRequest.settings(settingsBuilder);

        try {
            // A status error from the cluster is dropped silently and an IOException is logged
            // only at debug level; neither one stops startup.
            esClient.indices().putSettings(updateSettingsRequest, RequestOptions.DEFAULT);
        } catch (ElasticsearchStatusException ex) {
            // ignored so that startup continues
        } catch (IOException ex) {
            LOG.debug("Unable to update event index settings", ex);
        }
    }

    /**
     * Update Event Indices when Elasticsearch Indices exist in single tenant mode.
     */
    private void updateExistingEventMappings() {
        if (isMultiTenantMode) {
            return;
        }

        try {
            // Built inside the try, so an IOException while reading the mapping file is caught
            // below and does not fail startup.
            final PutMappingRequest putMappingRequest = new PutMappingRequest(esProperties.getIdxPrefixWithWildcard());
            putMappingRequest.source(
                    new BytesArray(FileCopyUtils.copyToByteArray(eventRuleTypeMappingFile.getInputStream())),
                    XContentType.JSON);
            // Adds the mapping from the file to every index that matches; a status error returned
            // by the cluster is swallowed.
            esClient.indices().putMapping(putMappingRequest, RequestOptions.DEFAULT);
        } catch (ElasticsearchStatusException ex) {
            // ignored so that startup continues
        } catch (IOException ex) {
            LOG.debug("Unable to update event index mappings", ex);
        }
    }
}
