/*
 * Exposes webhook management as JSON under /api/webhooks: creation, lookup, paged listing, update,
 * enable toggling, deletion and a test send. Each handler forwards to WebhookService, except the
 * test endpoint, which calls WebhookSenderService to post a sample payload without storing
 * anything.
 */
package portal.domain.webhook;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/webhooks", produces = MediaType.APPLICATION_JSON_VALUE)
public class WebhookController {

    @Autowired
    private WebhookService webhookService;
    @Autowired
    private WebhookSenderService webhookSenderService;

    /**
     * Replies 201 Created with the webhook the service returns after saving.
     */
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public Webhook create(@Valid @RequestBody WebhookRequest request) {
        return webhookService.createWebhook(request);
    }

    @GetMapping(value = "/{id}")
    public Webhook get(@PathVariable Integer id) {
        return webhookService.getWebhook(id);
    }

    /**
     * Filter fields and paging arrive as query parameters, for example
     * ?applicationId=3&page=0&size=20; if no sort is given, the service orders by id.
     */
    @GetMapping
    public Page<Webhook> getPage(WebhookFilter filter, Pageable pageable) {
        return webhookService.loadPage(filter, pageable);
    }

    @PutMapping(value = "/{id}")
    public Webhook update(@PathVariable Integer id, @Valid @RequestBody WebhookRequest request) {
        return webhookService.update(id, request);
    }

    @PutMapping(value = "/{id}/enable")
    public Webhook enable(@PathVariable Integer id, @RequestBody WebhookRequest request) {
        return webhookService.enable(id, request);
    }

    /**
     * Replies 204 No Content; removal goes through the delete method WebhookService inherits.
     */
    @DeleteMapping(value = "/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void delete(@PathVariable Integer id) {
        webhookService.delete(id);
    }

    /**
     * For PUT, the literal /test path takes precedence over /{id}, so "test" is never read as an
     * id.
     */
    @PutMapping(value = "/test")
    public void test(@Valid @RequestBody WebhookRequest request) {
        webhookSenderService.test(request);
    }
}
