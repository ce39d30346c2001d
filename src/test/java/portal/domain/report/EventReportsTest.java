/*
 * Checks the event report endpoints against a small set of events that one test sends for two
 * agents. The events fall yesterday and today and carry known severities, actions, rule types,
 * triggers and URIs. A query string narrowing the reports to this test's mod tag and agents, with
 * or without a date range, is appended to each report path. The expected counts check each
 * summary, chain and rule-trigger report, paging, date validation, lifecycle errors and security
 * activity. A second test checks that an agent that reported its status appears online in the
 * environment report beside the Elasticsearch status.
 */
package portal.domain.report;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import portal.domain.event.ElasticsearchTestSupport;

class EventReportsTest extends ElasticsearchTestSupport {

    private String token;

    /**
     * Fetches a report by its path under /api/reports, expecting 200, and parses the body.
     */
    private JsonNode report(String path) throws Exception {
        return read(call(token, get("/api/reports/" + path), null).andExpect(status().isOk()));
    }

    /**
     * Collects the rule name of each chain's event on the page, in page order.
     */
    private static List<String> rules(JsonNode page) {
        List<String> rules = new ArrayList<>();
        page.get("content").forEach(chain -> rules.add(chain.get("event").get("rule").asText()));
        return rules;
    }

    @Test
    void eventReportsSummariseTheEventsOfTheFilter() throws Exception {
        token = adminToken();
        Agent a = agent(token);
        Agent b = agent(token);
        // One second after midnight UTC yesterday, so the event lands in yesterday's day bucket as
        // well as in the fromDate..toDate range.
        ZonedDateTime yesterday = now.toLocalDate().minusDays(1).atStartOfDay(ZoneOffset.UTC).plusSeconds(1);
        String mod = "mod=" + tag + " rule=";
        event(a, now.minusSeconds(2), "Execute Rule", "High", mod + "r1 ruleType=xss act=protect trigger=t1 httpRequestUri=/login");
        event(a, now.minusSeconds(1), "Execute Rule", "High", mod + "r1 ruleType=xss act=protect trigger=t1 httpRequestUri=/login");
        event(b, now.minusSeconds(1), "Execute Rule", "Low", mod + "r2 ruleType=sql act=detect trigger=t2 httpRequestUri=/orders");
        event(a, yesterday, "Execute Rule", "Medium", mod + "r3");
        event(a, now, "Syntax Error", "Unknown", mod + "bad");
        event(b, now, "Link Rule", "Medium", mod + "r2 outcome=failure");
        // Without dates the reports count three events: the two r1 events and the r2 event.
        // Yesterday's r3 event and the Syntax Error and Link Rule events are absent from these
        // summaries.
        String f = "?mod=" + tag + "&instanceIds=" + a.id() + "," + b.id();
        // Adds the yesterday..today range, which brings yesterday's Medium r3 event into the
        // counts, giving 4.
        String days = f + "&fromDate=" + yesterday.toLocalDate() + "&toDate=" + now.toLocalDate();

        assertThat(report("events/severity-summary" + f).get("counts")).isEqualTo(tree(Map.of("HIGH", 2, "LOW", 1)));
        assertThat(report("events/severity-summary" + days).get("totalEvents").asInt()).isEqualTo(4);
        assertThat(report("events/action-summary" + f).get("counts")).isEqualTo(tree(Map.of("PROTECT", 2, "DETECT", 1)));
        JsonNode ruleSummary = report("events/rule-summary" + f);
        // Rule types come back upper-cased, and totalRules counts distinct types (XSS, SQL = 2).
        assertThat(ruleSummary.get("counts")).isEqualTo(tree(Map.of("XSS", 2, "SQL", 1)));
        assertThat(ruleSummary.get("totalRules").asInt()).isEqualTo(2);
        JsonNode triggers = report("events/trigger-summary" + f);
        assertThat(triggers.get("counts")).isEqualTo(tree(Map.of("t1", 2, "t2", 1)));
        assertThat(triggers.get("totalTriggers").asInt()).isEqualTo(2);
        JsonNode endpoints = report("events/endpoint-summary" + f);
        assertThat(endpoints.get("counts")).isEqualTo(tree(Map.of("/login", 2, "/orders", 1)));
        assertThat(endpoints.get("uniqueEndpoints").asInt()).isEqualTo(2);
        assertThat(endpoints.get("totalEvents").asInt()).isEqualTo(3);
        // DAYS buckets are keyed by date followed by " 00": one event yesterday and three today.
        assertThat(report("events/counts" + days + "&unit=DAYS").get("eventCountMap"))
                .isEqualTo(tree(Map.of(yesterday.toLocalDate() + " 00", 1, now.toLocalDate() + " 00", 3)));
        // A fromDate without a toDate is refused with 400.
        call(token, get("/api/reports/events/counts" + f + "&fromDate=" + now.toLocalDate() + "&unit=DAYS"), null)
                .andExpect(status().isBadRequest());

        JsonNode chains = report("events/chain-report" + f);
        // The two r1 events form one chain with count 2, so three chains list r1, r3, r2.
        assertThat(rules(chains)).containsExactly("r1", "r3", "r2");
        assertThat(chains.get("content").get(0).get("count").asInt()).isEqualTo(2);
        // Sorted by trigger ascending, r3, which has no trigger, comes first.
        assertThat(rules(report("events/chain-report" + f + "&sort=trigger,asc"))).containsExactly("r3", "r1", "r2");
        // A fromDate later than the toDate is refused with 400.
        call(token, get("/api/reports/events/chain-report" + f + "&fromDate=" + now.toLocalDate() + "&toDate="
                + yesterday.toLocalDate()), null).andExpect(status().isBadRequest());
        JsonNode ruleTriggers = report("events/rule-trigger-report" + f).get("content");
        assertThat(ruleTriggers).hasSize(2);
        // The first entry counts its events per agent id: the r1/t1 pair, both from agent a.
        assertThat(ruleTriggers.get(0).get("agentCountMap")).isEqualTo(tree(Map.of(String.valueOf(a.id()), 2)));
        // A page far past the data returns an empty content array rather than an error.
        assertThat(report("events/chain-report" + f + "&page=5").get("content")).isEmpty();
        assertThat(report("events/rule-trigger-report" + f + "&page=5").get("content")).isEmpty();

        List<String> lifecycleErrors = new ArrayList<>();
        // This report takes no filter, so the test collects every object that has an eventType and
        // only checks that both of its own lifecycle events are there.
        report("events/lifecycle-error-report").findParents("eventType")
                .forEach(error -> lifecycleErrors.add(error.get("rule").asText() + " " + error.get("eventType").asText()));
        assertThat(lifecycleErrors).contains("bad SYNTAX_ERROR", "r2 LINK_RULE");
        JsonNode activity = report("events/security-activity" + days);
        assertThat(activity.get("totalEvents").asInt()).isEqualTo(4);
        // The Syntax Error and Link Rule events count as agent errors, separate from the four
        // range events.
        assertThat(activity.get("agentErrors").asInt()).isEqualTo(2);
        assertThat(report("events/security-activity" + f).get("severities").get("totalEvents").asInt()).isEqualTo(3);
    }

    @Test
    void environmentReportListsTheOnlineAgentsAndTheElasticsearchStatus() throws Exception {
        token = adminToken();
        Agent agent = agent(token);
        // The agent reports its status first, which puts it in the online list.
        agentStatus(agent, Map.of("eventWriteStatus", "OK", "eventBufferSize", 7));
        JsonNode environment = report("environment");
        assertThat(environment.get("elasticsearch").get("status").asText()).isEqualTo("AVAILABLE");
        List<Integer> online = new ArrayList<>();
        environment.get("onlineInstances").forEach(instance -> online.add(instance.get("id").asInt()));
        assertThat(online).contains(agent.id());
    }
}
