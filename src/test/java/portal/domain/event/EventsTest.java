/*
 * Elasticsearch-backed tests of the event API and the scheduled event tasks. Each test onboards an
 * agent and writes CEF events tagged with a unique mod. The first test checks search filters,
 * sorts, date ranges and counts against a fixed set of events. The second enables the VERY_HIGH
 * alert setting and runs the alerting task directly. The third runs the purge task with the purge
 * interval first unset and then set to 30 days. Tests that change database settings restore them
 * through JDBC in finally blocks.
 */
package portal.domain.event;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.jdbc.core.JdbcTemplate;

import portal.core.scheduled.EventAlertingTask;
import portal.core.scheduled.EventPurgeTask;

class EventsTest extends ElasticsearchTestSupport {

    @Autowired
    private AutowireCapableBeanFactory beanFactory;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Handles both response shapes: a page that wraps results in `content`, and the plain array
     * returned by `/all`. Rule names come back in response order, so order assertions also check
     * the sort.
     */
    private List<String> rules(String token, String query) throws Exception {
        JsonNode result = read(call(token, get("/api/events/search" + query), null).andExpect(status().isOk()));
        List<String> rules = new ArrayList<>();
        (result.has("content") ? result.get("content") : result).forEach(event -> rules.add(event.get("rule").asText()));
        return rules;
    }

    @Test
    void agentEventsAreSearchedWithFiltersAndSorts() throws Exception {
        String token = adminToken();
        Agent agent = agent(token);
        // Every event carries the tag as its mod, and `q` filters on it, so only these five events
        // can match.
        String mod = "mod=" + tag + " modVersion=1.2 rule=";
        event(agent, now.minusSeconds(3), "Execute Rule", "High", mod + "xss-rule ruleType=xss act=protect trigger=param q"
                + " httpRequestUri=/login httpRequestMethod=POST");
        event(agent, now.minusSeconds(2), "Execute Rule", "Very-High", mod + "http-rule ruleType=http act=protect");
        event(agent, now.minusSeconds(1), "Execute Rule", "Low", mod + "csrf-rule ruleType=csrf act=detect"
                + " httpRequestUri=/orders httpRequestMethod=GET");
        // This event goes into yesterday's daily index, which is what the date-range queries below
        // rely on.
        event(agent, now.minusDays(1), "Execute Rule", "Medium", mod + "old-rule");
        event(agent, now, "Syntax Error", "Unknown", mod + "bad-rule");

        String q = "?mod=" + tag;
        // The newest event is the syntax error written at `now`, yet the first result is
        // csrf-rule. This shows the default search leaves syntax errors out.
        JsonNode latest = read(call(token, get("/api/events/search" + q + "&size=1"), null)).get("content").get(0);
        assertThat(latest.get("nodeId").asInt()).isEqualTo(agent.id());
        // The raw values Low, csrf and detect come back upper-cased as LOW, CSRF and DETECT.
        assertThat(latest.get("severity").asText()).isEqualTo("LOW");
        assertThat(latest.get("ruleType").asText()).isEqualTo("CSRF");
        assertThat(latest.get("modVersion").asText()).isEqualTo("1.2");
        assertThat(latest.get("metadata").get("act").asText()).isEqualTo("DETECT");
        // The default order is newest first: csrf at -1s, http at -2s, xss at -3s, then old-rule
        // from yesterday.
        assertThat(rules(token, q)).containsExactly("csrf-rule", "http-rule", "xss-rule", "old-rule");
        // Severity descending gives Very-High (http), High (xss), Medium (old) and then Low
        // (csrf).
        assertThat(rules(token, q + "&sort=severity,desc")).containsExactly("http-rule", "xss-rule", "old-rule", "csrf-rule");
        // Only the last two positions are checked, so the order of the first two results is not
        // fixed by this assertion.
        assertThat(rules(token, q + "&sort=ruleType,asc").subList(2, 4)).containsExactly("csrf-rule", "xss-rule");
        assertThat(rules(token, q + "&severities=HIGH,LOW")).containsExactly("csrf-rule", "xss-rule");
        // The path wildcard `/log*` matches `/login`, and the instance filter takes the agent's
        // node id.
        assertThat(rules(token, q + "&ruleType=XSS&requestPath=/log*&instanceId=" + agent.id())).containsExactly("xss-rule");
        // Only events with no request URI count as non-HTTP, which leaves http-rule and old-rule,
        // sorted here by rule name.
        assertThat(rules(token, q + "&isHttpRequest=false&sort=ruleName,asc")).containsExactly("http-rule", "old-rule");
        assertThat(rules(token, q + "&eventType=SYNTAX_ERROR")).containsExactly("bad-rule");
        String yesterday = now.minusDays(1).toLocalDate().toString();
        // A range whose start and end are the same day returns that whole day, so only yesterday's
        // event matches.
        assertThat(rules(token, q + "&fromDate=" + yesterday + "&toDate=" + yesterday)).containsExactly("old-rule");
        // A start date after the end date returns an empty result rather than an error.
        assertThat(rules(token, q + "&fromDate=" + now.toLocalDate() + "&toDate=" + yesterday)).isEmpty();
        assertThat(rules(token, "/all" + q + "&sort=severity,asc")).containsExactly("csrf-rule", "old-rule", "xss-rule", "http-rule");
        // Counting with severity HIGH matches only xss-rule. The unfiltered count is 4 because the
        // syntax error is left out here as well.
        assertThat(read(call(token, get("/api/events/count" + q + "&severity=HIGH"), null)).get("count").asLong()).isEqualTo(1);
        assertThat(read(call(token, get("/api/events/count" + q), null)).get("count").asLong()).isEqualTo(4);
        call(token, get("/api/events/search?sort=bogus"), null).andExpect(status().isBadRequest());
    }

    @Test
    void alertingTaskRaisesAnAlertForAChainPastItsSeverityThreshold() throws Exception {
        String token = adminToken();
        // Five alert settings are seeded before the test changes any of them.
        assertThat(read(call(token, get("/api/event-alert-setting"), null))).hasSize(5);
        try {
            call(token, put("/api/event-alert-setting/VERY_HIGH"),
                    Map.of("enabled", true, "threshold", 2, "intervalInMinutes", 5, "methods", List.of("EMAIL")))
                    .andExpect(status().isOk());
            assertThat(read(call(token, get("/api/event-alert-setting"), null))).contains(tree(Map.of("severity", "VERY_HIGH",
                    "enabled", true, "threshold", 2, "intervalInMinutes", 5, "methods", List.of("EMAIL"))));
            Agent agent = agent(token);
            // Two events share the rule `twice` and one has `once`. With a threshold of 2, only
            // `twice` should raise an alert.
            for (String rule : List.of("twice", "twice", "once")) {
                event(agent, now.minusSeconds(1), "Execute Rule", "Very-High", "mod=" + tag + " rule=" + rule + " act=protect");
            }
            // The task is built by hand and autowired, so it runs now instead of waiting for its
            // schedule.
            EventAlertingTask task = new EventAlertingTask();
            beanFactory.autowireBean(task);
            task.generateEventAlerts();

            JsonNode alerts = read(call(token, get("/api/events/alerts?search=" + tag), null)).get("content");
            assertThat(alerts).hasSize(1);
            assertThat(alerts.get(0).get("rule").asText()).isEqualTo("twice");
            // The alert's occurrence count is the two `twice` events that were written above.
            assertThat(alerts.get(0).get("occurrences").asInt()).isEqualTo(2);
            assertThat(alerts.get(0).get("action").asText()).isEqualTo("PROTECT");
            assertThat(alerts.get(0).get("instance").get("id").asInt()).isEqualTo(agent.id());
            assertThat(read(call(token, get("/api/notifications?size=1000"), null)).findValuesAsText("type"))
                    .contains("EVENT_ALERT");
        } finally {
            // The method rows are removed and the VERY_HIGH row is set back to disabled, threshold
            // 1, interval 60 and an empty last run. This keeps the setting from raising alerts in
            // later tests.
            jdbcTemplate.update("DELETE FROM event_alert_settings_method WHERE severity = 'VERY_HIGH'");
            jdbcTemplate.update("UPDATE event_alert_settings SET enabled = false, threshold = 1, interval_in_minutes = 60,"
                    + " last_run = NULL WHERE severity = 'VERY_HIGH'");
        }
    }

    @Test
    void purgeTaskDeletesTheEventIndicesOlderThanThePurgeInterval() throws Exception {
        Agent agent = agent(adminToken());
        // Events written 400 days ago and 20 days ago land in two separate daily indices, so one
        // can be deleted while the other is kept.
        event(agent, now.minusDays(400), "Execute Rule", "Low", "mod=" + tag + " rule=old");
        event(agent, now.minusDays(20), "Execute Rule", "Low", "mod=" + tag + " rule=recent");
        EventPurgeTask task = new EventPurgeTask();
        beanFactory.autowireBean(task);
        try {
            // With the purge interval set to NULL, the first run must leave even the 400-day-old
            // index in place.
            jdbcTemplate.update("UPDATE system_setting SET value = NULL WHERE code = 'PURGE_INTERVAL_DAYS'");
            task.purgeEvents();
            assertThat(exists(now.minusDays(400))).isTrue();
        } finally {
            // The interval is set to 30 days in the finally block, so it is restored even if an
            // assertion fails. The second run below then uses it.
            jdbcTemplate.update("UPDATE system_setting SET value = '30' WHERE code = 'PURGE_INTERVAL_DAYS'");
        }
        task.purgeEvents();
        // With a 30-day interval, the 400-day-old index is deleted and the 20-day-old index stays.
        assertThat(exists(now.minusDays(400))).isFalse();
        assertThat(exists(now.minusDays(20))).isTrue();
    }

    private boolean exists(ZonedDateTime day) throws Exception {
        // Checks that the daily index exists, using the same naming as
        // `ElasticsearchTestSupport.event`.
        return esClient.indices().exists(new GetIndexRequest("events-" + day(day)), RequestOptions.DEFAULT);
    }
}
