/*
 * After the context refreshes, logs a warning for each property whose key starts with the
 * deprecated prefix tested below, scanning every map-backed property source.
 */
package portal.core.properties;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.stereotype.Component;

@Component
public class DeprecatedPropertiesListener {

    private static final Logger LOG = LoggerFactory.getLogger(DeprecatedPropertiesListener.class);

    /**
     * Runs on every refresh, and a key present in several sources is warned about once per source.
     */
    @EventListener
    public void deprecatedPropertyWarning(ContextRefreshedEvent contextRefreshedEvent) {
        // The cast assumes the environment is configurable, which is what exposes its property
        // sources.
        ConfigurableEnvironment ce = (ConfigurableEnvironment) contextRefreshedEvent.getApplicationContext().getEnvironment();

        // Only MapPropertySource instances are scanned, because their entries can be listed; other
        // kinds of source are skipped.
        ce.getPropertySources().stream()
                .filter(ps -> ps instanceof MapPropertySource)
                .map(ps -> ((MapPropertySource) ps).getSource().entrySet())
                .flatMap(Collection::stream)
                .filter(property -> property.getKey().startsWith("waratek"))
                .forEach(property -> LOG.warn("DEPRCEATED PROPERTY: " + property.getKey()));
    }
}
