package portal.core.saml;

import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;

import portal.domain.systemsetting.SamlSettings;
import portal.domain.useraccount.UserAccount;

/**
 * Strategy for each SAML user provisioning mode. Implementations throw to reject the login.
 */
interface SamlAuthenticationSuccessUserModeHandler {

    /**
     * Retrieve or create a user to log in based on the SAML authentication
     * request.
     *
     * @param auth
     *            the SAML authentication
     * @param samlSettings
     *            the SAML system settings
     * @return the user for the system to log in
     */
    public UserAccount handleSamlAuthenticationSuccess(Saml2Authentication auth, SamlSettings samlSettings);
}
