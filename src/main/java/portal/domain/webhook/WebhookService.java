/*
 * Manages stored webhooks inside class-wide transactions: it creates them from a request, fetches
 * one or a page, replaces their settings and toggles them. Each write records a user action
 * through UserActionLogger and then sends a notification whose type names the change. Application
 * links are resolved through ApplicationService, and on update the parameter rows are rebuilt
 * through WebhookParamRepository.
 */
package portal.domain.webhook;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import portal.core.exception.ResourceNotFoundException;
import portal.domain.BaseCrudService;
import portal.domain.UserActionLogger;
import portal.domain.application.Application;
import portal.domain.application.ApplicationService;
import portal.domain.notification.NotificationService;
import portal.domain.notification.NotificationType;

@Service
@Transactional
public class WebhookService extends BaseCrudService<Webhook, Webhook, WebhookRepository> {

    private static final Logger LOG = LoggerFactory.getLogger(WebhookService.class);

    @Autowired
    private UserActionLogger<Webhook> logger;
    @Autowired
    private NotificationService notificationService;
    @Autowired
    private ApplicationService applicationService;
    @Autowired
    private WebhookParamRepository paramRepository;

    /**
     * A null applicationId leaves the webhook without an application, which the specifications
     * treat as global.
     */
    public Webhook createWebhook(WebhookRequest request) {
        Application application = null;
        if (request.getApplicationId() != null) {
            application = applicationService.load(request.getApplicationId());
        }
        Webhook webhook = new Webhook(request.getUrl(), application, request.getTitleKey(), request.getBodyKey());
        if (request.getParams() != null) {
            List<WebhookParam> params = new ArrayList<WebhookParam>();
            // Each param gets a back-reference to the new webhook before the list is attached.
            request.getParams().forEach(
                    param -> params.add(new WebhookParam(webhook, param.getKey(), param.getValue())));
            webhook.setParams(params);
        }

        Webhook savedWebhook = repository.save(webhook);

        // Logging and notification use the object returned by save, not the one built from the
        // request.
        logger.logEntityCreated(LOG, savedWebhook);
        notificationService.sendNotification(savedWebhook, NotificationType.WEBHOOK_CREATED);

        return savedWebhook;
    }

    /**
     * Example: id 7 with no row throws ResourceNotFoundException with "Record with id '7' doesn't
     * exist."; findById here loads params through the repository's entity graph.
     */
    public Webhook getWebhook(Integer webhookId) {
        Optional<Webhook> optionalWebhook = repository.findById(webhookId);
        if (optionalWebhook.isEmpty()) {
            throw new ResourceNotFoundException(String.format("Record with id '%d' doesn't exist.", webhookId));
        }
        return optionalWebhook.get();
    }

    public Page<Webhook> loadPage(WebhookFilter filter, Pageable pageable) {
        // When the caller gives no sort, the page number and size are kept and id ascending is
        // added, so page contents follow a fixed order.
        if (pageable.getSort().isUnsorted()) {
            Sort sort = Sort.by(Sort.Direction.ASC, "id");
            pageable = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), sort);
        }
        return repository.findAll(WebhookSpecifications.buildWhereClause(filter), pageable);
    }


    public Webhook update(Integer webhookId, WebhookRequest request) {
        Webhook webhook = load(webhookId);
        webhook.setUrl(request.getUrl());
        webhook.setTitleKey(request.getTitleKey());
        webhook.setBodyKey(request.getBodyKey());
        // Every field is overwritten, so omitting applicationId detaches the webhook and makes it
        // global; the enabled flag is left unchanged.
        if (request.getApplicationId() != null) {
            webhook.setApplication(applicationService.load(request.getApplicationId()));
        } else {
            webhook.setApplication(null);
        }

        // Refresh params
        paramRepository.deleteByWebhookId(webhookId);
        List<WebhookParam> params = new ArrayList<WebhookParam>();
        if (request.getParams() != null) {
            request.getParams().forEach(
                    param -> params.add(new WebhookParam(webhook, param.getKey(), param.getValue())));
        }
        webhook.setParams(params);

        logger.logEntityUpdated(LOG, webhook);
        notificationService.sendNotification(webhook, NotificationType.WEBHOOK_UPDATED);
        return webhook;
    }

    /**
     * Only the enabled flag changes, and the notification type follows the resulting value:
     * WEBHOOK_ENABLED or WEBHOOK_DISABLED.
     */
    public Webhook enable(int id, WebhookRequest request) {
        Webhook webhook = load(id);
        webhook.setEnabled(request.isEnabled());

        logger.logEntityUpdated(LOG, webhook);
        notificationService.sendNotification(webhook, webhook.isEnabled() ? NotificationType.WEBHOOK_ENABLED : NotificationType.WEBHOOK_DISABLED);
        return webhook;
    }
}
