/*
 * Runs Elasticsearch setup once the Spring context is refreshed. It calls the event index
 * configuration, then the discovery index configuration, and logs each at info level. The bean
 * exists only outside the "test" profile and only when elasticsearch.cluster.configure is "true".
 */
package portal.core.elasticsearch;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Initialisation logic for Elasticsearch
 */
@Component()
@Profile("!test")
@ConditionalOnProperty(name = "elasticsearch.cluster.configure", havingValue = "true")
public class ElasticsearchInitialisation {

    private static final Logger           LOG = LoggerFactory.getLogger(ElasticsearchInitialisation.class);

    @Autowired
    private ElasticsearchEventIndexConfig    eventIndexConfig;

    @Autowired
    private ElasticsearchDiscoveryIndexConfig discoveryIndexConfig;

    /**
     * Configures the event and discovery indices in Elasticsearch when the context is refreshed.
     * 
     * @throws IOException
     */
    @EventListener
    public void onApplicationEvent(final ContextRefreshedEvent contextRefreshedEvent) throws IOException {
        // Event setup runs first; if it throws, the exception leaves the listener and discovery
        // setup is skipped.
        eventIndexConfig.configureEventIndex();
        LOG.info("Elasticsearch events indices configured.");
        discoveryIndexConfig.configureDiscoveryIndex();
        LOG.info("Elasticsearch discovery indices configured.");
    }
}
