package portal.domain.login;

import java.util.Optional;

/**
 * Internal DTO representing successful login response/credentials. Converted to protocol specific
 * HTTP Response if using HTTP enabled authentication protocols.
 */
public class LoginResponse {
    /**
     * Built either as an access token alone, as in an MFA challenge, or with a refresh cookie
     * after a completed login.
     */
    private final String accessToken;
    private final String refreshCookie;

    public LoginResponse(String accessToken) {
        this(accessToken, null);
    }

    public LoginResponse(String accessToken, String refreshCookie) {
        this.accessToken = accessToken;
        this.refreshCookie = refreshCookie;
    }

    /**
     * Empty means no Set-Cookie header should be sent.
     */
    public Optional<String> getRefreshCookie() {
        return Optional.ofNullable(refreshCookie);
    }

    public String getAccessToken() {
        return accessToken;
    }
}
