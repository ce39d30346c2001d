/*
 * Turns a raw access-token string into a JwtAuthenticatedSession. It decodes and verifies the
 * token through JwtService and rejects any token that is not an access or MFA token. It then loads
 * the non-deleted account in the token's tenant, checks that the account is enabled and still
 * matches the token's creation-timestamp claim, and clears the tenant afterwards.
 */
package portal.core.auth;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.stereotype.Service;

import portal.core.exception.ResourceNotFoundException;
import portal.domain.multitenancy.MultiTenancyService;
import portal.domain.useraccount.UserAccount;
import portal.domain.useraccount.UserAccountRepository;

@Service
public class JwtAuthenticationService {

    @Autowired
    private JwtService jwtService;

    @Autowired
    private MultiTenancyService multiTenancyService;

    @Autowired
    private UserAccountRepository userAccountRepository;

    public JwtAuthenticatedSession authenticate(String jwtStr) {
        DecodedJwt token = jwtService.decodeToken(jwtStr);

        // One-time tokens carry emt, refresh tokens carry neither aex nor mfa; both are refused,
        // leaving only full access tokens (with aex) and MFA tokens.
        if (token.getClaims().get("emt") != null || (token.getClaims().get("aex") == null && !token.requiresMfa())) {
            throw new BadCredentialsException("Provided JWT is not an access token.");
        }

        String tenantId = token.getTenantId();
        // The tenant must be set before the repository lookup so the account is read from the
        // token's tenant.
        multiTenancyService.setTenantByTenantIdStr(Optional.ofNullable(tenantId));

        UserAccount userAccount = userAccountRepository
                .findByIdAndDeletedFalseAndInstanceIdIsNull(token.getUserId())
                .orElseThrow(() -> new ResourceNotFoundException(
                        String.format("Record with id '%d' doesn't exist.", token.getUserId())));

        if (!userAccount.isEnabled()) {
            throw new DisabledException(String.format("Account for '%s' is disabled.", userAccount.getUsername()));
        }

        // Rejects tokens whose uts claim is not the account's creation time in epoch milliseconds,
        // e.g. a token minted for an account created at 1700000000000 fails if the stored date now
        // gives 1700000000500.
        if (userAccount.getCreationDate().toInstant().toEpochMilli() != token.getUserSeed()) {
            throw new BadCredentialsException(String.format("User '%s' provided a JWT with an invalid claim.", userAccount.getUsername()));
        }

        multiTenancyService.clearTenant();

        return new JwtAuthenticatedSession(jwtStr, userAccount, tenantId, Optional.empty(), token.requiresMfa());
    }
}
