/*
 * Checks webhooks end to end: the admin REST endpoints for creating, listing, updating, disabling
 * and deleting them, the notifications these changes leave, and the payloads the sender service
 * posts. A local JDK HttpServer on a free port acts as the receiver. It records each request body
 * by path and answers 500 for /fail. Alerts are fired by calling WebhookSenderService directly, so
 * routing by application and by the enabled flag shows in which paths were hit.
 */
package portal.domain.webhook;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import armrlang.api.core.ArmrSeverity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import portal.ApiTestSupport;
import portal.domain.application.Application;
import portal.domain.event.alert.EventAlert;
import portal.domain.instance.Instance;

class WebhooksTest extends ApiTestSupport {

    @Autowired
    private WebhookSenderService webhookSenderService;

    /**
     * Unique per test instance, so URLs and application names do not clash with rows left by other
     * runs.
     */
    private final String tag = "webhook-" + System.nanoTime();

    @Test
    void webhooksAreCreatedListedUpdatedEnabledAndDeleted() throws Exception {
        String token = adminToken();
        Map<String, Object> request = Map.of("url", "http://127.0.0.1:9/" + tag, "titleKey", "title",
            "params", List.of(Map.of("key", "channel", "value", "#a")));
        // A webhook created without an enabled value comes back enabled.
        int id = read(call(token, post("/api/webhooks"), request).andExpect(status().isCreated())
            .andExpect(jsonPath("$.enabled").value(true))).get("id").asInt();
        // A webhook without a url is refused with 400.
        call(token, post("/api/webhooks"), Map.of("titleKey", "no url")).andExpect(status().isBadRequest());
        // size=1000 keeps the new webhook on the first page, and the filter picks it by id.
        call(token, get("/api/webhooks?size=1000"), null).andExpect(jsonPath("$.content[?(@.id == %d)].url", id)
            .value("http://127.0.0.1:9/" + tag));

        // The update sends no titleKey and two new params. The read-back shows titleKey empty and
        // only the new params, so an update replaces the webhook's fields instead of merging them.
        call(token, put("/api/webhooks/" + id), Map.of("url", "http://127.0.0.1:9/new", "bodyKey", "text",
            "params", List.of(Map.of("key", "user", "value", "portal"), Map.of("key", "icon", "value", "x"))))
            .andExpect(status().isOk());
        call(token, get("/api/webhooks/" + id), null).andExpect(jsonPath("$.url").value("http://127.0.0.1:9/new"))
            .andExpect(jsonPath("$.titleKey").isEmpty()).andExpect(jsonPath("$.params[*].key").value(
                containsInAnyOrder("user", "icon")));
        call(token, put("/api/webhooks/" + id + "/enable"), Map.of("enabled", false))
            .andExpect(jsonPath("$.enabled").value(false));
        // Creation, update and disabling each leave one notification whose reference is the
        // webhook id, three in all.
        call(token, get("/api/notifications?types=WEBHOOK_CREATED,WEBHOOK_UPDATED,WEBHOOK_DISABLED&size=1000"), null)
            .andExpect(jsonPath("$.content[?(@.notification.reference == %d)]", id).value(
                hasSize(3)));

        call(token, delete("/api/webhooks/" + id), null).andExpect(status().isNoContent());
        call(token, get("/api/webhooks/" + id), null).andExpect(status().isNotFound());
        // Deleting again gives 404, as does reading the deleted webhook.
        call(token, delete("/api/webhooks/" + id), null).andExpect(status().isNotFound());
    }

    @Test
    void testAndAlertPayloadsGoToTheMatchingEnabledWebhooks() throws Exception {
        // Thread-safe collections, since the server's handler runs on a thread of its own rather
        // than the test's.
        Map<String, Map<?, ?>> received = new ConcurrentHashMap<>();
        Set<String> contentTypes = ConcurrentHashMap.newKeySet();
        // Port 0 lets the system pick a free port, read back when building the URL.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            // Bodies are kept by request path, so each path records its latest JSON object.
            received.put(exchange.getRequestURI().getPath(), objectMapper.readValue(exchange.getRequestBody(), Map.class));
            contentTypes.add(exchange.getRequestHeaders().getFirst("Content-Type"));
            // -1 sends no response body; /fail answers 500 to drive the error case.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, -1);
            exchange.close();
        });
        receiver.start();
        String url = "http://127.0.0.1:" + receiver.getAddress().getPort();
        try {
            String token = adminToken();
            // The test endpoint posts the fixed title and body under the given keys and puts each
            // param as its own top-level key, as the next assertion shows.
            call(token, put("/api/webhooks/test"), Map.of("url", url + "/test", "titleKey", "t", "bodyKey", "b",
                "params", List.of(Map.of("key", "channel", "value", "#a")))).andExpect(status().isOk());
            // The assertion right after the call relies on delivery finishing before the endpoint
            // answers.
            assertThat(received).containsExactly(Map.entry("/test", Map.of("t", "Webhook test title", "b", "Webhook test body", "channel", "#a")));
            // A receiver answering 500 turns into a 400 with errorCode WEBHOOK_ERROR.
            call(token, put("/api/webhooks/test"), Map.of("url", url + "/fail"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.errorCode").value("WEBHOOK_ERROR"));

            int app = read(call(token, post("/api/applications"), Map.of("name", tag, "operatingSystem", "LINUX"))).get("id").asInt();
            int other = read(call(token, post("/api/applications"), Map.of("name", tag + "-other", "operatingSystem", "LINUX"))).get("id").asInt();
            // Four receivers: one per application, one with no application and one disabled just
            // after creation.
            call(token, post("/api/webhooks"), Map.of("url", url + "/app", "applicationId", app, "bodyKey", "text"));
            call(token, post("/api/webhooks"), Map.of("url", url + "/other", "applicationId", other, "bodyKey", "text"));
            call(token, post("/api/webhooks"), Map.of("url", url + "/global", "bodyKey", "text"));
            int disabled = read(call(token, post("/api/webhooks"), Map.of("url", url + "/disabled"))).get("id").asInt();
            call(token, put("/api/webhooks/" + disabled + "/enable"), Map.of("enabled", false));
            // Clearing leaves only what the alerts below send.
            received.clear();

            Instance instance = new Instance();
            // Quotes in the application and rule names check how they appear in the message text
            // and the link.
            instance.setApplication(new Application(app, "Shop \"A\""));
            ZonedDateTime now = ZonedDateTime.now();
            webhookSenderService.sendEventAlert(new EventAlert(instance, "mod", "rule \"1\"", null, ArmrSeverity.HIGH,
                now.minusMinutes(5), now, 3));
            // Only this application's webhook and the one with no application get the alert; the
            // other application's and the disabled webhook get nothing. In the link the rule name
            // is URL-encoded, with space as + and quote as %22, while the text keeps it inside
            // single quotes.
            assertThat(received).containsOnlyKeys("/app", "/global").allSatisfy((path, body) -> assertThat((String) body.get("text"))
                .startsWith("Event triggered by rule 'rule \"1\"' occurred in application 'Shop \"A\"'. For further details, go to "
                    + "http://localhost:8080/events/search?mod=mod&rule=rule+%221%22&fromDateTime="));

            received.clear();
            // An alert-task error has no application, so only the webhook with no application
            // receives it.
            webhookSenderService.sendEventAlertError(ArmrSeverity.VERY_HIGH, "index \"events\" missing");
            assertThat(received).containsExactly(Map.entry("/global", Map.of("text",
                "The notification task for VERY_HIGH severity events failed with the error: index \"events\" missing")));
            // Every delivery in this test declared a JSON content type.
            assertThat(contentTypes).containsOnly("application/json");
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound; 0 means no
            // wait for open exchanges.
            receiver.stop(0);
        }
    }
}
