/*
 * Combines the online instance statuses and the Elasticsearch report into one environment
 * snapshot. The constructor stores both references as given, and getElasticsearch returns the
 * report under that shorter name.
 */
package portal.domain.report;

import java.util.List;

import portal.domain.instance.OnlineInstanceStatus;

public class EnvironmentReport {
    private final List<OnlineInstanceStatus> onlineInstances;
    private final ElasticsearchReport elasticsearchReport;

    public EnvironmentReport(
            final List<OnlineInstanceStatus> onlineInstances,
            final ElasticsearchReport elasticsearchReport) {

        this.onlineInstances = onlineInstances;
        this.elasticsearchReport = elasticsearchReport;
    }

    public List<OnlineInstanceStatus> getOnlineInstances() {
        return onlineInstances;
    }

    public ElasticsearchReport getElasticsearch() {
        return elasticsearchReport;
    }
}
