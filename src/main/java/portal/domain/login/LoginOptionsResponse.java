package portal.domain.login;

import java.util.List;

/**
 * Data transfer object for providing the login options to clients
 */
public class LoginOptionsResponse {
    /**
     * SAML provider names offered at login, returned exactly as given.
     */
    private final List<String> samlProviders;

    public LoginOptionsResponse(List<String> samlProviders) {
        this.samlProviders = samlProviders;
    }

    public List<String> getSamlProviders() {
        return samlProviders;
    }
}
