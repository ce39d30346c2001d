/*
 * Checks the listing and purging of API endpoints that agents discover. Endpoint documents are
 * written straight into the discovery index for two agents of one application, and each agent then
 * reports through its status which discovery timestamp is complete. Only endpoints carrying an
 * agent's reported timestamp are listed, per instance or grouped by path across instances. Running
 * the purge task removes older documents. The second test changes global and per-application
 * discovery settings and restores the global value.
 */
package portal.domain.discovery;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import portal.core.scheduled.DiscoveryPurgeTask;
import portal.domain.event.ElasticsearchTestSupport;

class DiscoveryTest extends ElasticsearchTestSupport {

    @Autowired
    private AutowireCapableBeanFactory beanFactory;

    /**
     * Set at the start of each test, since paths reads it.
     */
    private String token;

    /**
     * Stores one discovered endpoint under the agent's node id and timestamp; its method
     * descriptor is the tag plus the path.
     */
    private void endpoint(Agent agent, long timestamp, String method, String path) throws Exception {
        write("discovery", Map.of("nodeId", agent.id(), "discoveryTimestamp", timestamp, "method", method, "path", path,
                "controllerMethod", Map.of("methodDescriptor", tag + path, "controller", tag), "parameters", List.of()));
    }

    /**
     * Accepts a paged answer, with its items under content, or a plain list. Each endpoint becomes
     * node id + path + instance ids, so node 7, /login and instances [7,8] give "7/login[7,8]".
     */
    private List<String> paths(String query) throws Exception {
        JsonNode result = read(call(token, get("/api/" + query), null).andExpect(status().isOk()));
        List<String> paths = new ArrayList<>();
        (result.has("content") ? result.get("content") : result).forEach(endpoint -> paths.add(
                endpoint.get("nodeId").asText() + endpoint.get("path").asText() + endpoint.get("instanceIds")));
        return paths;
    }

    @Test
    void latestDiscoveredEndpointsOfTheAgentsAreListedAndOlderOnesPurged() throws Exception {
        token = adminToken();
        // Agent b onboards with a's application key, so both belong to the same application.
        Agent a = agent(token);
        Agent b = agent(a.applicationId(), read(call(token, get("/api/applications/" + a.applicationId() + "/application-key"),
                null)).get("applicationKey").asText());
        long latest = System.currentTimeMillis();
        // The /old endpoint is one millisecond older than what agent a will report as complete, so
        // it must never be listed.
        endpoint(a, latest - 1, "GET", "/old");
        endpoint(a, latest, "POST", "/login");
        endpoint(a, latest, "GET", "/orders");
        endpoint(b, latest + 1, "POST", "/login");
        // Each agent's reported timestamp picks which of its documents count: latest for a, latest
        // + 1 for b.
        agentStatus(a, Map.of("apiDiscoveryStatus", "SENDING_COMPLETE", "apiDiscoveryTimestamp", latest));
        agentStatus(b, Map.of("apiDiscoveryStatus", "SENDING_COMPLETE", "apiDiscoveryTimestamp", latest + 1));

        String app = "?applicationId=" + a.applicationId();
        // The search lists endpoints per instance with an empty instance list; grouping by
        // application below merges /login of both agents into one entry.
        assertThat(paths("discovery/endpoints/search" + app))
                .containsExactlyInAnyOrder(b.id() + "/login[]", a.id() + "/login[]", a.id() + "/orders[]");
        assertThat(paths("discovery/endpoints/search" + app + "&search=orders")).containsExactly(a.id() + "/orders[]");
        assertThat(paths("discovery/endpoints/search?instanceId=" + b.id())).containsExactly(b.id() + "/login[]");
        assertThat(paths("applications/" + a.applicationId() + "/discovery/endpoints")).containsExactlyInAnyOrder(
                b.id() + "/login[" + b.id() + "," + a.id() + "]", a.id() + "/orders[" + a.id() + "]");
        assertThat(paths("discovery/endpoints")).contains(a.id() + "/orders[" + a.id() + "]");
        // At least the two paths written here, /login and /orders.
        assertThat(read(call(token, get("/api/reports/discovery"), null)).get("uniqueEndpoints").asInt()).isGreaterThanOrEqualTo(2);

        // Built by hand and autowired so the purge runs now, outside any schedule.
        DiscoveryPurgeTask task = new DiscoveryPurgeTask();
        beanFactory.autowireBean(task);
        task.purgeDiscovery();
        // The /old document was older than a's reported timestamp at purge time and has been
        // removed, so pointing a back at that timestamp finds nothing.
        agentStatus(a, Map.of("apiDiscoveryTimestamp", latest - 1));
        assertThat(paths("discovery/endpoints/search?instanceId=" + a.id())).isEmpty();
    }

    @Test
    void discoverySettingsAndApplicationsAreUpdated() throws Exception {
        token = adminToken();
        Agent agent = agent(token);
        // Global setting, kept so the finally block can restore it for other tests.
        String previous = read(call(token, get("/api/discovery/settings"), null)).get("discoveryEnabled").asText();
        try {
            call(token, put("/api/discovery/settings"), Map.of("discoveryEnabled", "ENABLED")).andExpect(status().isNoContent());
            assertThat(read(call(token, get("/api/discovery/settings"), null)).get("discoveryEnabled").asText()).isEqualTo("ENABLED");
            // A body without discoveryEnabled is rejected.
            call(token, put("/api/discovery/settings"), Map.of()).andExpect(status().isBadRequest());
        } finally {
            call(token, put("/api/discovery/settings"), Map.of("discoveryEnabled", previous)).andExpect(status().isNoContent());
        }
        // Enabling by application id shows on the application itself; an empty body is rejected
        // here as well.
        call(token, put("/api/discovery/applications"), Map.of("applicationIdsToEnable", List.of(agent.applicationId())))
                .andExpect(status().isNoContent());
        assertThat(read(call(token, get("/api/applications/" + agent.applicationId()), null)).get("discoveryEnabled").asText())
                .isEqualTo("ENABLED");
        call(token, put("/api/discovery/applications"), Map.of()).andExpect(status().isBadRequest());
    }
}
