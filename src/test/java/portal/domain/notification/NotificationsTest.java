/*
 * Creating a webhook leaves the user a WEBHOOK_CREATED notification. The test then lists it with
 * severity, viewed and date filters, marks it viewed and checks that the viewed filters switch.
 * Bad filter values and updates that name no notifications are answered with 400.
 */
package portal.domain.notification;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Map;

import org.junit.jupiter.api.Test;

import portal.ApiTestSupport;

class NotificationsTest extends ApiTestSupport {

    @Test
    void actionsCreateNotificationsThatAreFilteredAndMarkedViewed() throws Exception {
        String user = "notified-" + System.nanoTime();
        createUser(user, "Notified-Pass-1");
        String token = login(user, "Notified-Pass-1");
        // The URL includes the unique username, so every run creates a distinct webhook.
        call(token, post("/api/webhooks"), Map.of("url", "http://127.0.0.1:9/" + user)).andExpect(status().isCreated());

        String list = "/api/notifications?types=WEBHOOK_CREATED";
        // The notification matches MEDIUM,HIGH but not HIGH on its own, so its severity is MEDIUM.
        int id = read(call(token, get(list + "&severities=MEDIUM,HIGH&viewed=false"), null)
            .andExpect(jsonPath("$.page.totalElements").value(1))
            .andExpect(jsonPath("$.content[0].notification.user").value(user))).at("/content/0/notification/id").asInt();
        call(token, get(list + "&severities=HIGH"), null).andExpect(jsonPath("$.page.totalElements").value(0));
        // A toDate long before the test run excludes the new notification.
        call(token, get(list + "&toDate=2020-01-01"), null).andExpect(jsonPath("$.page.totalElements").value(0));
        call(token, get("/api/notifications?severities=HUGE"), null).andExpect(status().isBadRequest());

        // The ids to update go in the query string, and the response lists the updated
        // notifications.
        call(token, put("/api/notifications?notifications=" + id), Map.of("viewed", true))
            .andExpect(jsonPath("$[0].viewed").value(true));
        call(token, get(list + "&viewed=true"), null).andExpect(jsonPath("$.page.totalElements").value(1));
        call(token, get(list + "&viewed=false"), null).andExpect(jsonPath("$.page.totalElements").value(0));
        // An update that names no notifications is refused with 400.
        call(token, put("/api/notifications"), Map.of()).andExpect(status().isBadRequest());
    }
}
