/*
 * Holds an Elasticsearch availability status, such as the one returned by the repository's
 * getStatus, as a value that cannot be changed.
 */
package portal.domain.report;

import portal.core.elasticsearch.ElasticsearchStatus;

public class ElasticsearchReport {
    private final ElasticsearchStatus status;

    public ElasticsearchReport(final ElasticsearchStatus status) {
        this.status = status;
    }

    public ElasticsearchStatus getStatus() {
        return status;
    }
}
