/*
 * Logs in only accounts that already exist: it looks up the SAML principal's name and rejects the
 * login if the account is absent, not SAML-type, or disabled.
 */
package portal.core.saml;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;
import org.springframework.stereotype.Component;

import portal.core.exception.InvalidAccountException;
import portal.domain.systemsetting.SamlSettings;
import portal.domain.useraccount.AuthenticationType;
import portal.domain.useraccount.MeService;
import portal.domain.useraccount.UserAccount;

@Component
class SamlAuthenticationSuccessPreconfiguredUserHandler implements SamlAuthenticationSuccessUserModeHandler {

    private static final Logger LOG = LoggerFactory.getLogger(SamlAuthenticationSuccessPreconfiguredUserHandler.class);

    @Autowired
    private MeService meService;

    @Override
    public UserAccount handleSamlAuthenticationSuccess(Saml2Authentication auth, SamlSettings samlSettings) {
        Saml2AuthenticatedPrincipal principal = (Saml2AuthenticatedPrincipal) auth.getPrincipal();
        String username = principal.getName();

        LOG.debug("Logging in preconfigured user using SAML: " + username);

        // An unknown username throws UsernameNotFoundException instead of creating an account.
        UserAccount userAccount = meService.loadUserByUsernameNoAuth(username)
                .orElseThrow(() -> new UsernameNotFoundException(String.format("Username '%s' doesn't exist.", username)));

        // The checks run in this order, so a disabled non-SAML account reports the type error.
        if (userAccount.getAuthenticationType() != AuthenticationType.SAML) {
            throw new InvalidAccountException(String.format("Invalid account type for user: %s", username));
        }

        if (!userAccount.isEnabled()) {
            throw new DisabledException(String.format("Account for '%s' is disabled.", username));
        }

        // The account is returned unchanged; assertion attributes such as email or role are not
        // applied.
        return userAccount;
    }
}
