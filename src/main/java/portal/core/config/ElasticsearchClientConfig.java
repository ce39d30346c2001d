/*
 * Builds the single high-level Elasticsearch client from the configured URL; Spring calls close on
 * shutdown to release its connections.
 */
package portal.core.config;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ElasticsearchClientConfig {

    @Bean(destroyMethod = "close")
    public RestHighLevelClient restHighLevelClient(ElasticsearchProperties properties) {
        return new RestHighLevelClient(RestClient.builder(HttpHost.create(properties.url())));
    }
}
