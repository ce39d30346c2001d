/*
 * Binds the elasticsearch.* properties, falling back to a local node and the default index
 * prefixes.
 */
package portal.core.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;

@ConfigurationProperties(prefix = "elasticsearch")
public record ElasticsearchProperties(
        @DefaultValue("http://localhost:9200") String url,
        @DefaultValue("events") String idxPrefix,
        @DefaultValue("discovery") String discoveryPrefix) {

    public String getIdxPrefixWithWildcard() {
        // With the default prefix "events" this returns "events*", which matches every index whose
        // name starts with the prefix.
        return idxPrefix + "*";
    }
}
