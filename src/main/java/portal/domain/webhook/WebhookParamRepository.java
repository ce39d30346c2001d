/*
 * Spring Data access to webhook parameter rows, with derived queries that find or remove them by
 * owning webhook.
 */
package portal.domain.webhook;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WebhookParamRepository extends JpaRepository<WebhookParam, Integer> {
    List<WebhookParam> findAllByWebhook(Webhook webhook);
    void deleteByWebhookId(Integer webhookId);
}
