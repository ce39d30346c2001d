/*
 * Posts JSON notifications to stored webhooks when an event alert fires or when the alert task
 * fails, and sends one-off test payloads. Each send builds a flat JSON object from the webhook's
 * title key, body key and extra params, serializes it, then replaces ${...} placeholders in the
 * serialized text with JSON-escaped values. sendToWebhook performs the POST in every case; the
 * alert paths log a RestClientException per webhook and carry on, while test turns any failure
 * into an InvalidOperationException.
 */
package portal.domain.webhook;

import armrlang.api.core.ArmrSeverity;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import portal.core.exception.ErrorCode;
import portal.core.exception.InvalidOperationException;
import portal.domain.event.alert.EventAlert;
import portal.domain.systemsetting.McAddressSettings;
import portal.domain.systemsetting.SystemSettingService;

@Service
public class WebhookSenderService {

    private static final Logger LOG = LoggerFactory.getLogger(WebhookSenderService.class);

    @Autowired
    private WebhookRepository webhookRepository;
    @Autowired
    private SystemSettingService systemSettingService;
    @Autowired
    private ObjectMapper mapper;

    /**
     * A single RestTemplate with default settings serves all sends; its default error handler
     * already throws on 4xx and 5xx replies.
     */
    private RestTemplate restTemplate = new RestTemplate();

    /**
     * Read from server.ssl.enabled with no fallback; it picks the scheme of the derived base URL.
     */
    @Value("${server.ssl.enabled}")
    boolean isSSLEnabled;
    /**
     * Empty by default, in which case getBaseURL builds the address from system settings.
     */
    @Value("${portal.ui.baseUrl:}")
    String uiBaseUrl;

    public void sendEventAlert(EventAlert alert) throws JsonProcessingException, URISyntaxException {
        // Matches (application id equals the alert's application OR the webhook has no
        // application) AND enabled, so global webhooks receive alerts from every application.
        List<Webhook> webhooks = webhookRepository.findAll(Specification.where(WebhookSpecifications.applicationIdIs(alert.getInstance().getApplication().getId()))
                .or(WebhookSpecifications.isGlobal()).and(WebhookSpecifications.isEnabled()));

        if (webhooks.isEmpty()) {
            return;
        }

        // Built once and shared by every webhook in the loop.
        String link = alert.toURI(getBaseURL());

        for (Webhook webhook: webhooks) {
            String payload = generatePayloadFromParams(webhook, "Event notification",
                    "Event triggered by rule '${rule}' occurred in application '${app_name}'. For further details, go to ${link}");

            // Placeholders pass through serialization as plain text, so they are replaced in the
            // JSON string; a placeholder written into a param value is replaced too.
            payload = payload.replace("${rule}", escapeJson(alert.getRule()));
            payload = payload.replace("${app_name}", escapeJson(alert.getInstance().getApplication().getName()));
            payload = payload.replace("${link}", escapeJson(link));
            try {
                // A send failure on one webhook is logged and the loop moves to the next, whereas
                // a JsonProcessingException from payload building leaves the method.
                sendToWebhook(webhook.getUrl(), payload);
            } catch (RestClientException restClientException) {
                LOG.error("Webhook error sending to {}", webhook.getUrl(), restClientException);
            }
        }
    }

    // Values are substituted into already serialized JSON, so they must be escaped
    private static String escapeJson(String value) {
        return new String(JsonStringEncoder.getInstance().quoteAsString(value));
    }

    String getBaseURL() {
        if (StringUtils.isNotEmpty(uiBaseUrl)) {
            return uiBaseUrl;
        }
        McAddressSettings settings = systemSettingService.loadMcAddressSettings();
        return (isSSLEnabled ? "https://" : "http://") + settings.getLbUiHost() + ":" + settings.getLbUiPort();
    }

    /**
     * Entries are put in the order title, body, then params, so a param whose key equals titleKey
     * or bodyKey overwrites that text, and equal title and body keys keep only the body. A null
     * title or body key skips that entry.
     */
    private String generatePayloadFromParams(Webhook webhook, String title, String body) throws JsonProcessingException {
        Map<String, String> payloadMap = new HashMap<>();

        if (webhook.getTitleKey() != null) {
            payloadMap.put(webhook.getTitleKey(), title);
        }

        if (webhook.getBodyKey() != null) {
            payloadMap.put(webhook.getBodyKey(), body);
        }

        for (WebhookParam param:webhook.getParams()) {
            payloadMap.put(param.getKey(), param.getValue());
        }
        try {
            // The map is a HashMap, so the order of keys in the JSON text is not fixed.
            return mapper.writeValueAsString(payloadMap);
        } catch (JsonProcessingException jpe) {
            String errorMsg = String.format("Error processing payload map '%s':", payloadMap);
            LOG.error(errorMsg, jpe);
            throw jpe;
        }
    }

    void sendToWebhook(String url, String payload) {

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        ResponseEntity<String> response = restTemplate.postForEntity(url, new HttpEntity<>(payload, headers), String.class);
        // Replies that the default handler lets through but that are outside 2xx, such as 3xx,
        // fall through to the throw below.
        if (response.getStatusCode().is2xxSuccessful()) {
            LOG.debug("Payload '{}' sent to webhook '{}'", payload, url);
            return;
        }

        LOG.error("Error sending payload '{}' to webhook '{}'", payload, url);
        // HttpClientErrorException is a RestClientException, so the alert loops catch and log it.
        throw new HttpClientErrorException(response.getStatusCode(), "Unexpected response code sending to webhook");
    }

    public void sendEventAlertError(ArmrSeverity severity, String error) throws JsonProcessingException {
        // Only enabled webhooks with no application are told about task errors.
        List<Webhook> webhooks = webhookRepository.findAll(Specification.where(WebhookSpecifications
                .isEnabled().and(WebhookSpecifications.isGlobal())));

        if (webhooks.isEmpty()) {
            return;
        }

        for (Webhook webhook: webhooks) {
            String payload = generatePayloadFromParams(webhook, "Event notification error",
                    "The notification task for ${severity} severity events failed with the error: ${error}");

            // The severity is inserted through its toString, and the error text through
            // escapeJson.
            payload = payload.replace("${severity}", severity.toString());
            payload = payload.replace("${error}", escapeJson(error));

            try {
                sendToWebhook(webhook.getUrl(), payload);
            } catch (RestClientException restClientException) {
                LOG.error("Webhook error sending to {}", webhook.getUrl(), restClientException);
            }
        }
    }

    public void test(WebhookRequest request) {
        // A transient webhook with no application, built only to reuse the payload builder; it is
        // never saved.
        Webhook webhook = new Webhook(request.getUrl(), null, request.getTitleKey(), request.getBodyKey());
        if (request.getParams() != null) {
            List<WebhookParam> params = new ArrayList<WebhookParam>();
            request.getParams().forEach(
                    param -> params.add(new WebhookParam(webhook, param.getKey(), param.getValue())));
            webhook.setParams(params);
        } else {
            // An empty list keeps the params loop in generatePayloadFromParams from meeting null.
            webhook.setParams(Collections.emptyList());
        }

        try {
            String payload = generatePayloadFromParams(webhook, "Webhook test title", "Webhook test body");
            sendToWebhook(webhook.getUrl(), payload);
        } catch (Exception ex) {
            // Wraps both serialization and HTTP failures under ErrorCode.WEBHOOK_ERROR, carrying
            // the cause's message.
            throw new InvalidOperationException(ErrorCode.WEBHOOK_ERROR, ex.getMessage());
        }
    }
}
