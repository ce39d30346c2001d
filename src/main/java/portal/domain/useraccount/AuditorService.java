package portal.domain.useraccount;

import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

import portal.core.auth.JwtAuthenticatedSession;

/**
 * Gives the UI session (JWT) behind the current request, if any.
 */
@Service
public class AuditorService {

    /**
     * @return the current JWT session; empty for anonymous requests, agents (HTTP Basic), SAML and background jobs
     */
    public Optional<JwtAuthenticatedSession> getCurrentAuditor() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // A JWT session without a user account counts as no auditor.
        if (authentication instanceof JwtAuthenticatedSession session && session.getUserAccount() != null) {
            return Optional.of(session);
        }
        return Optional.empty();
    }
}
