/*
 * Base class for tests that use a live Elasticsearch node. Before each test it applies the
 * portal's event and discovery index configuration, so templates and pipelines are in place before
 * anything is written. `agent(token)` onboards an agent through the REST API: it creates a policy,
 * then an application using that policy, reads the application key and registers an agent with
 * that key. `event` writes raw CEF lines into the daily index, and the write helper refreshes the
 * index immediately so a search straight afterwards finds the document. `tag` and `now` are
 * per-instance values that subclasses use to keep their data apart and to date it.
 */
package portal.domain.event;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import portal.ApiTestSupport;
import portal.core.elasticsearch.ElasticsearchDiscoveryIndexConfig;
import portal.core.elasticsearch.ElasticsearchEventIndexConfig;

/**
 * Tests against the Elasticsearch node on 127.0.0.1:9200: the pipelines and templates are put by the portal's own
 * index configuration, and events and discovery documents are written as an agent writes them.
 */
public abstract class ElasticsearchTestSupport extends ApiTestSupport {

    @Autowired
    protected RestHighLevelClient esClient;
    @Autowired
    private ElasticsearchEventIndexConfig eventIndexConfig;
    @Autowired
    private ElasticsearchDiscoveryIndexConfig discoveryIndexConfig;

    /**
     * The tag is used as the mod name and as a name prefix, so searches filtered by it return only
     * this test's documents.
     */
    protected final String tag = "events-" + System.nanoTime();
    /**
     * The time is taken in UTC, so `day(now)` names the UTC day's index.
     */
    protected final ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);

    /**
     * Holds the node id and password returned when the agent registers, plus its application id.
     * `agentStatus` uses the id and password for Basic authentication.
     */
    protected record Agent(int id, String password, int applicationId) {
    }

    @BeforeEach
    void configureIndices() throws IOException {
        eventIndexConfig.configureEventIndex();
        discoveryIndexConfig.configureDiscoveryIndex();
    }

    protected static String day(ZonedDateTime date) {
        // The date is formatted in its own zone, so dates derived from `now` give UTC index
        // suffixes of the form year.month.day.
        return date.format(DateTimeFormatter.ofPattern("yyyy.MM.dd"));
    }

    protected void write(String index, Map<String, Object> document) throws IOException {
        // The IMMEDIATE refresh makes the document searchable by the time this call returns.
        // Without it, a search run right after the write could miss the document.
        esClient.index(new IndexRequest(index).source(document).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE),
                RequestOptions.DEFAULT);
    }

    /** Writes a raw CEF event into the day's event index, as an agent does. */
    protected void event(Agent agent, ZonedDateTime at, String type, String severity, String extension) throws IOException {
        // Only the raw `message` field is written, so the index's own configuration has to parse
        // it. `rt` carries the event time in epoch milliseconds, and `nodeId` ties the event to
        // the agent. `type` fills the CEF name field and `severity` fills the severity field, and
        // the caller's extension is appended after these.
        write("events-" + day(at), Map.of("message", "CEF:0|Acme|Agent|2.1|100|" + type + "|" + severity + "|rt="
                + at.toInstant().toEpochMilli() + " nodeId=" + agent.id() + " " + extension));
    }

    /** Onboards an agent into a new application with a new policy. */
    protected Agent agent(String token) throws Exception {
        String name = tag + "-" + System.nanoTime();
        // The policy has to exist first, because creating an application requires its policyId.
        int policyId = read(call(token, post("/api/policies"), Map.of("name", name))).get("id").asInt();
        int appId = read(call(token, post("/api/applications"),
                Map.of("name", name, "operatingSystem", "LINUX", "policyId", policyId))).get("id").asInt();
        // The application key read here becomes the controller key in the agent registration
        // below.
        return agent(appId, read(call(token, get("/api/applications/" + appId + "/application-key"), null))
                .get("applicationKey").asText());
    }

    protected void agentStatus(Agent agent, Map<String, Object> body) throws Exception {
        // The Basic credentials are `nodeId:password`, both taken from the registration response.
        String basic = Base64.getEncoder().encodeToString((agent.id() + ":" + agent.password()).getBytes());
        mvc.perform(put("/api/2/agents/status").header("Authorization", "Basic " + basic)
                .contentType(MediaType.APPLICATION_JSON).content(json(body))).andExpect(status().isOk());
    }

    protected Agent agent(int applicationId, String applicationKey) throws Exception {
        // Registration is sent without a user token. The controller key alone ties the new agent
        // to its application.
        JsonNode agent = read(mvc.perform(post("/api/2/agents").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("fqdn", tag + ".example", "controllerKey", applicationKey)))));
        return new Agent(agent.get("nodeId").asInt(), agent.get("password").asText(), applicationId);
    }
}
