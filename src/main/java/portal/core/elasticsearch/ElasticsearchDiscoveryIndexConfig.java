/*
 * Registers the discovery index template in Elasticsearch from a JSON file on the classpath. The
 * public entry point hands off to one private step. That step reads the whole file, sends it
 * unchanged as the body of a template named "discovery-template", and logs before and after. Any
 * IOException or Elasticsearch error from the request goes to the caller.
 */
package portal.core.elasticsearch;

import java.io.IOException;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.PutIndexTemplateRequest;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.xcontent.XContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;
import org.springframework.util.FileCopyUtils;

@Component
public class ElasticsearchDiscoveryIndexConfig {

    private static final Logger LOG = LoggerFactory.getLogger(ElasticsearchDiscoveryIndexConfig.class);

    @Autowired
    private RestHighLevelClient                 esClient;

    /**
     * Spring resolves this at startup; its bytes become the template body with no parsing or edits
     * here.
     */
    @Value("classpath:elasticsearch/discovery-template.json")
    private Resource                            discoveryTemplateFile;

    /**
     * Configure Discovery Indices.
     * 
     * @throws IOException
     */
    public void configureDiscoveryIndex() throws IOException {
        configureDiscoveryTemplate();
    }

    /**
     * Configure Discovery Template from the classpath template file.
     */
    private void configureDiscoveryTemplate() throws IOException {
        LOG.debug("Creating discovery template from " + discoveryTemplateFile);

        // The name is fixed, so each run sends the template under the same name again rather than
        // adding another.
        final PutIndexTemplateRequest putIndexTemplateRequest = new PutIndexTemplateRequest("discovery-template");
        putIndexTemplateRequest.source(new BytesArray(FileCopyUtils.copyToByteArray(discoveryTemplateFile.getInputStream())), XContentType.JSON);
        esClient.indices().putTemplate(putIndexTemplateRequest, RequestOptions.DEFAULT);

        LOG.debug("Successfully created discovery template");
    }
}
