/*
 * Tells Hibernate which tenant the current work belongs to. With multitenancy off it returns
 * "public"; otherwise it takes the JWT session's tenant, then the thread-bound TenantContext
 * value, then "public".
 */
package portal.domain.multitenancy;

import org.hibernate.context.spi.CurrentTenantIdentifierResolver;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

import portal.core.auth.JwtAuthenticatedSession;

@Component
public class TenantIdentifierResolver implements CurrentTenantIdentifierResolver {

    final static String DEFAULT_TENANT = "public";

    @Value("${portal.multitenancy.enabled}")
    private boolean multitenancyEnabled;

    @Override
    public String resolveCurrentTenantIdentifier() {
        if (!multitenancyEnabled) {
            return DEFAULT_TENANT;
        }

        // An authenticated session's tenant takes precedence over the thread-bound one
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth instanceof JwtAuthenticatedSession session) {
            return session.getTenantId();
        }

        // Without a JWT session or a thread-bound tenant, for example before
        // setTenantByTenantIdStr runs, the default schema name is used.
        return TenantContext.isTenantIdSet() ? TenantContext.getTenantId() : DEFAULT_TENANT;
    }

    /**
     * true asks Hibernate to check that an already open current session belongs to the tenant
     * resolved now.
     */
    @Override
    public boolean validateExistingCurrentSessions() {
        return true;
    }
}
