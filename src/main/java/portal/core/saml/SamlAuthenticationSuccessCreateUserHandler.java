/*
 * Provisions users from a SAML login by finding a non-deleted account by case-insensitive
 * username, or creating one. It then copies email, first and last name, and a resolved role from
 * the assertion attributes. An existing account must be SAML-type and enabled, otherwise an
 * exception is thrown. It runs in a transaction: a found account is changed on the loaded entity,
 * while a new account is saved explicitly.
 */
package portal.core.saml;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import portal.core.exception.InvalidAccountException;
import portal.domain.systemsetting.SamlSettings;
import portal.domain.useraccount.AuthenticationType;
import portal.domain.useraccount.UserAccount;
import portal.domain.useraccount.UserAccountRepository;

@Component
@Transactional
class SamlAuthenticationSuccessCreateUserHandler implements SamlAuthenticationSuccessUserModeHandler {

    private static final Logger LOG = LoggerFactory.getLogger(SamlAuthenticationSuccessCreateUserHandler.class);

    @Autowired
    private UserAccountRepository userAccountRepository;
    @Autowired
    private SamlUserRoleResolver userRoleResolver;

    @Override
    public UserAccount handleSamlAuthenticationSuccess(Saml2Authentication auth, SamlSettings samlSettings) {
        Saml2AuthenticatedPrincipal principal = (Saml2AuthenticatedPrincipal) auth.getPrincipal();
        String username = principal.getName();
        LOG.debug("Logging in new/updated user using SAML: " + username);

        // Matching ignores case, so USER1 and user1 reach the same account; deleted accounts are
        // not found, which leads to a new account being created.
        Optional<UserAccount> existingUser = userAccountRepository.findByUsernameIgnoreCaseAndDeletedFalse(username);
        if (existingUser.isPresent()) {
            return updateUser(existingUser.get(), principal, samlSettings);
        } else {
            return createUser(principal, samlSettings);
        }
    }

    /**
     * An attribute absent from the assertion passes null, which overwrites the stored field; an
     * empty userRole attribute makes the resolver fall back to the default role.
     */
    private UserAccount updateUser(UserAccount user, Saml2AuthenticatedPrincipal principal, SamlSettings samlSettings) {
        if (user.getAuthenticationType() != AuthenticationType.SAML) {
            throw new InvalidAccountException(String.format("Invalid account type for user: %s", user.getUsername()));
        }

        if (!user.isEnabled()) {
            throw new DisabledException(String.format("Account for '%s' is disabled.", user.getUsername()));
        }

        user.setEmail(principal.getFirstAttribute("email"));
        user.setFirstName(principal.getFirstAttribute("firstName"));
        user.setLastName(principal.getFirstAttribute("lastName"));
        user.setRole(userRoleResolver.resolve(principal.getFirstAttribute("userRole"), samlSettings));
        return user;
    }

    private UserAccount createUser(Saml2AuthenticatedPrincipal principal, SamlSettings samlSettings) {
        // The new account is set to SAML before updateUser runs, so it passes the type check
        // there, but it must still pass the enabled check.
        UserAccount user = new UserAccount();
        user.setAuthenticationType(AuthenticationType.SAML);
        user.setUsername(principal.getName());
        updateUser(user, principal, samlSettings);
        // Saved only after updateUser succeeds, so a rejected account or a failed role lookup
        // stores nothing.
        return userAccountRepository.save(user);
    }

}
