// Stand-in for the Elasticsearch 7 cluster that the portal talks to (not part of the portal build).
package esrunner;

import static org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner.newConfigs;

import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;

/**
 * One real Elasticsearch 7.10.2 node (codelibs cluster runner with the modules the portal needs), HTTP on
 * 127.0.0.1:PORT (arg 0, default 9200), data in arg 1 (default target/es-data). Prints "ES READY" once the cluster is
 * yellow; stops on SIGTERM.
 */
public class EsRunner {

    public static void main(String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
        final String basePath = args.length > 1 ? args[1] : "target/es-data";
        final ElasticsearchClusterRunner runner = new ElasticsearchClusterRunner();
        runner.onBuild((index, settings) -> {
            settings.put("network.host", "127.0.0.1");
            settings.put("http.port", port);
            settings.putList("node.roles", "master", "data", "ingest"); // the runner's default has no ingest role
            // Disk watermarks are off, so unlike a default Elasticsearch node this one keeps
            // allocating shards on a nearly full disk.
            settings.put("cluster.routing.allocation.disk.threshold_enabled", false);
            settings.put("action.auto_create_index", true);
        }).build(newConfigs()
                .numOfNode(1)
                .baseHttpPort(port - 1) // the runner gives node 1 baseHttpPort + 1
                .clusterName("portal-es")
                .basePath(basePath)
                .moduleTypes(String.join(",",
                        "org.elasticsearch.transport.Netty4Plugin",
                        "org.elasticsearch.painless.PainlessPlugin",
                        "org.elasticsearch.ingest.common.IngestCommonPlugin",
                        "org.elasticsearch.index.reindex.ReindexPlugin",
                        "org.elasticsearch.analysis.common.CommonAnalysisPlugin",
                        "org.elasticsearch.index.mapper.MapperExtrasPlugin",
                        "org.elasticsearch.script.mustache.MustachePlugin")));
        runner.ensureYellow();
        System.out.println("ES READY on 127.0.0.1:" + port);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                runner.close();
            } catch (Exception ignored) {
                // stopping anyway
            }
        }));
        Thread.currentThread().join();
    }
}
