/*
 * Spring Data access to webhooks, with specification queries used by the listing and by the alert
 * senders.
 */
package portal.domain.webhook;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface WebhookRepository extends JpaRepository<Webhook, Integer>, JpaSpecificationExecutor<Webhook> {

    Page<Webhook> findAll(Specification<Webhook> specification, Pageable pageable);

    /**
     * Loads through the named graph webhookWithParams, so the senders can read each webhook's
     * params from the returned list; the paged variant above declares no graph.
     */
    @Override
    @EntityGraph(value = "webhookWithParams", type = EntityGraph.EntityGraphType.LOAD)
    List<Webhook> findAll(Specification<Webhook> specification);

    @Override
    @EntityGraph(value = "webhookWithParams", type = EntityGraph.EntityGraphType.LOAD)
    Optional<Webhook> findById(Integer id);
}
