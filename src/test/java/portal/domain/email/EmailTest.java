/*
 * Integration tests for outbound mail. The first test sends an event-alert error notification over
 * SMTP to the GreenMail server registered for the class. It then pulls the unsubscribe token out
 * of that mail and sends it to the subscription endpoint. The second test checks that email
 * settings still load as disabled after every stored email setting row is deleted. The third test
 * starts only the SES sender configuration in a separate Spring context. A local HTTP server
 * stands in for both the instance metadata service and the SES v2 API, and it records every
 * request for the final assertions.
 */
package portal.domain.email;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import armrlang.api.core.ArmrSeverity;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.internet.MimeMessage;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.http.MediaType;

import portal.ApiTestSupport;
import portal.core.config.SesEmailSenderConfig;
import portal.domain.event.alert.setting.EventAlertSetting;
import portal.domain.event.alert.setting.EventAlertSettingMethod;
import portal.domain.notification.NotificationService;
import portal.domain.systemsetting.SystemSetting;
import portal.domain.systemsetting.SystemSettingRepository;
import portal.domain.systemsetting.SystemSettingService;
import portal.domain.systemsetting.SystemSettingType;
import portal.domain.useraccount.UserAccount;

class EmailTest extends ApiTestSupport {

    @RegisterExtension
    static GreenMailExtension mail = mailServer();

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private SystemSettingService systemSettingService;

    @Autowired
    private SystemSettingRepository systemSettingRepository;

    @Test
    void alertMailsGoBySmtpAndTheirUnsubscribeLinkUnsubscribes() throws Exception {
        // The nanoTime suffix keeps the username unique, so repeated runs against the same
        // database do not collide.
        UserAccount user = createUser("mail-" + System.nanoTime(), "Mail-Pass-1");
        // The subscription is switched on first, so the later assertion that it is false proves
        // the unsubscribe request changed it.
        user.setEventAlertEmailSubscription(true);
        userAccountRepository.save(user);
        // The setting is never saved. It only tells the notification service which severity and
        // delivery methods the alert mail is about.
        EventAlertSetting setting = new EventAlertSetting();
        setting.setSeverity(ArmrSeverity.HIGH);
        setting.setMethods(Set.of(EventAlertSettingMethod.EMAIL));

        notificationService.sendEventAlertErrorNotification(setting, "Connection refused");
        // The mail server can hold messages for other users and from other tests, so the message
        // is picked by its To header rather than by its position.
        MimeMessage message = Stream.of(mail.getReceivedMessages())
            .filter(sent -> GreenMailUtil.getHeaders(sent).contains("To: " + user.getEmail())).findFirst().orElseThrow();
        assertThat(message.getSubject()).isEqualTo("[Examplesoft] Notification error for HIGH severity events");
        String body = GreenMailUtil.getBody(message);
        assertThat(body).contains("Hello " + user.getFirstName(), "Connection refused");
        // The `(?s)` flag lets `.*?` cross line breaks. The lazy prefix stops at the first
        // `/email-unsubscribe/`, and the group takes the run of word characters, dots and hyphens
        // after it. For a body containing `/email-unsubscribe/ab.c-1` followed by more text, the
        // result is `ab.c-1`. If nothing matches, the whole body comes back unchanged and the
        // endpoint call below fails.
        String token = body.replaceAll("(?s).*?/email-unsubscribe/([\\w.-]+).*", "$1");

        // A 204 alone does not show the change, so the stored user is read back to confirm the
        // flag went false.
        mvc.perform(put("/api/email-subscription").contentType(MediaType.APPLICATION_JSON)
            .content(json(Map.of("token", token, "subscribeRequest", false)))).andExpect(status().isNoContent());
        assertThat(userAccountRepository.findById(user.getId()).orElseThrow().isEventAlertEmailSubscription()).isFalse();
        // An unreadable token gets 401, while a body with no token at all fails validation with
        // 400 before any token check.
        mvc.perform(put("/api/email-subscription").contentType(MediaType.APPLICATION_JSON)
            .content(json(Map.of("token", "garbage", "subscribeRequest", true)))).andExpect(status().isUnauthorized());
        mvc.perform(put("/api/email-subscription").contentType(MediaType.APPLICATION_JSON)
            .content(json(Map.of("subscribeRequest", true)))).andExpect(status().isBadRequest());
    }

    @Test
    void mailDisabledWithNoServerStoredLoadsAsDisabled() {
        // The seeded EMAIL rows are kept in memory so the finally block can put them back for the
        // tests that need mail settings.
        List<SystemSetting> seeded = systemSettingRepository.findByType(SystemSettingType.EMAIL);
        systemSettingService.deleteEmailSettings();
        try {
            // With no rows stored, disabling must still build and return a settings object, and
            // that object must report itself as disabled.
            assertThat(systemSettingService.disableEmailSettings().isEnabled()).isFalse();
        } finally {
            systemSettingRepository.saveAll(seeded);
        }
    }

    @Test
    void theSesSenderSendsThroughSesWithInstanceProfileCredentials() throws Exception {
        List<String> requests = new ArrayList<>();
        // Port 0 lets the operating system pick a free port, which is read back below to build the
        // endpoint URL.
        HttpServer aws = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        aws.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path + " " + new String(exchange.getRequestBody().readAllBytes()));
            // The answer depends on the path. The credentials listing returns the role name
            // `role`. That role's path returns the credential JSON. Any `/v2/` path gets an SES
            // message id. Every other path, such as the metadata token request, gets a plain
            // token.
            byte[] answer = (path.endsWith("/security-credentials/") ? "role" : path.endsWith("/role")
                ? "{\"AccessKeyId\":\"a\",\"SecretAccessKey\":\"s\",\"Token\":\"t\",\"Expiration\":\"2099-01-01T00:00:00Z\"}"
                : path.startsWith("/v2/") ? "{\"MessageId\":\"m\"}" : "token").getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        aws.start();
        String url = "http://127.0.0.1:" + aws.getAddress().getPort();
        // These are AWS SDK system properties. They point both the SES endpoint and the metadata
        // endpoint at the local server, and the region is fixed so the client can be built.
        Map<String, String> awsSettings = Map.of("aws.region", "eu-west-1", "aws.endpointUrl", url,
            "aws.ec2MetadataServiceEndpoint", url);
        // The properties are set before the context starts, because the SES client is built while
        // the context starts.
        awsSettings.forEach(System::setProperty);
        try {
            // Only the SES configuration and sender are loaded, not the whole application.
            // `portal.email.sender=ses` selects that sender, and the `from` property feeds the
            // FromEmailAddress that is checked below.
            new ApplicationContextRunner().withUserConfiguration(SesEmailSenderConfig.class, SesEmailSender.class)
                .withPropertyValues("portal.email.sender=ses", "portal.email.from=Portal <portal@localhost>")
                .run(context -> context.getBean(EmailSender.class).sendEmail("to@localhost", "Subject", "<p>html</p>", "text"));
        } finally {
            // The properties are cleared so later tests in the same JVM do not reach the stopped
            // local server. `stop(0)` shuts down with no grace delay.
            awsSettings.keySet().forEach(System::clearProperty);
            aws.stop(0);
        }
        // A request for the role's credentials shows that the credentials came from the instance
        // profile path of the metadata service.
        assertThat(requests).anyMatch(request -> request.startsWith("GET /latest/meta-data/iam/security-credentials/role"));
        // The send is the last request recorded. Its JSON body must carry the from address,
        // recipient, subject, text body and HTML body exactly as they were passed in.
        assertThat(requests.get(requests.size() - 1)).startsWith("POST /v2/email/outbound-emails ").contains(
            "\"FromEmailAddress\":\"Portal <portal@localhost>\"", "\"ToAddresses\":[\"to@localhost\"]",
            "\"Subject\":{\"Data\":\"Subject\"}", "\"Text\":{\"Data\":\"text\"}", "\"Html\":{\"Data\":\"<p>html</p>\"}");
    }
}
