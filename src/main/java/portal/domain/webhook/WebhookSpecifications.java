/*
 * Builds JPA Criteria specifications that filter webhooks by application id, by having no
 * application, or by being enabled, for the listing and the alert senders to combine.
 */
package portal.domain.webhook;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

public class WebhookSpecifications {

    public static Specification<Webhook> buildWhereClause(WebhookFilter filter)  {
        return Specification.where(applicationIdIs(filter.getApplicationId()));
    }

    /**
     * Returns null for a null id; Specification.where and the and/or combinators treat a null
     * specification as no restriction, so an empty filter matches every row.
     */
    public static Specification<Webhook> applicationIdIs(Integer applicationId) {
        if (applicationId == null) {
            return null;
        }
        return new Specification<Webhook>() {
            @Override
            public Predicate toPredicate(Root<Webhook> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                Expression<Integer> appIdExpression = root.get("application").get("id");
                return cb.equal(appIdExpression, applicationId);
            }
        };
    }

    /**
     * Global means the application id path is null, i.e. the webhook belongs to no application.
     */
    public static Specification<Webhook> isGlobal() {
        return new Specification<Webhook>() {
            @Override
            public Predicate toPredicate(Root<Webhook> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                Expression<Integer> globalExpression = root.get("application").get("id");
                return cb.isNull(globalExpression);
            }
        };
    }

    public static Specification<Webhook> isEnabled() {
        return new Specification<Webhook>() {
            @Override
            public Predicate toPredicate(Root<Webhook> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                // isTrue matches only true, so a row whose enabled value is null is excluded.
                Expression<Boolean> enabledExpression = root.get("enabled");
                return cb.isTrue(enabledExpression);
            }
        };
    }
}
