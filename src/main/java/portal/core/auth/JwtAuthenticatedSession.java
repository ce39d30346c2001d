/*
 * Represents a request authenticated by an access token: a Spring Security Authentication whose
 * principal is the loaded UserAccount and whose credentials are the raw token string. While the
 * token's MFA flag is set, the session carries only a single MFA-pending authority in place of the
 * account's real authorities.
 */
package portal.core.auth;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

import portal.domain.useraccount.UserAccount;

public class JwtAuthenticatedSession implements Authentication {

    private static final long serialVersionUID = -3972576237942231155L;

    private final String accessToken;

    private final UserAccount userAccount;

    private final String tenantId;

    private final Optional<String> refreshToken;

    private final boolean requiresMfa;

    public JwtAuthenticatedSession(String accessToken, UserAccount userAccount, String tenantId,
            Optional<String> refreshToken, boolean requiresMfa) {
        this.accessToken = accessToken;
        this.userAccount = userAccount;
        this.tenantId = tenantId;
        this.refreshToken = refreshToken;
        this.requiresMfa = requiresMfa;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // An MFA-pending session gets only UI_REQUIRES_MFA, hiding the account's authorities until
        // the second factor is completed.
        if (requiresMfa) {
            return Collections.singletonList(new SimpleGrantedAuthority("UI_REQUIRES_MFA"));
        }
        return userAccount.getAuthorities();
    }

    @Override
    public Object getCredentials() {
        return accessToken;
    }

    @Override
    public Object getDetails() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        return userAccount;
    }

    @Override
    public boolean isAuthenticated() {
        // Authentication state is derived from whether an account was supplied, which is why
        // setAuthenticated below has no effect.
        return userAccount != null;
    }

    @Override
    public void setAuthenticated(boolean isAuthenticated)
            throws IllegalArgumentException {
        // no-op
    }

    @Override
    public String getName() {
        // Dereferences userAccount, so a session built with a null account throws here even though
        // isAuthenticated would just report false.
        return userAccount.getUsername();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Optional<String> getRefreshToken() {
        return refreshToken;
    }

    public UserAccount getUserAccount() {
        return userAccount;
    }

    public String getTenantId() {
        return tenantId;
    }
}
