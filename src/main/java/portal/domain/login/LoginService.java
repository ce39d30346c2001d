package portal.domain.login;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.stereotype.Service;

import portal.core.auth.DecodedJwt;
import portal.core.auth.JwtService;
import portal.domain.multitenancy.MultiTenancyService;
import portal.domain.systemsetting.SecuritySettings;
import portal.domain.systemsetting.SystemSettingService;
import portal.domain.useraccount.AuthenticationType;
import portal.domain.useraccount.MeService;
import portal.domain.useraccount.UserAccount;

/**
 * Authentication service supporting username/password authentication based
 * on different types of users.
 */
@Service
public class LoginService {
    @Autowired
    private MeService meService;

    @Autowired
    private SystemSettingService systemSettingService;

    @Autowired
    private JwtService jwtService;

    @Autowired
    private MultiTenancyService multiTenancyService;

    @Autowired
    private BruteForceProtectionService bruteForceProtectionService;

    @Autowired
    private InvalidLoginHandler invalidLoginHandler;

    @Autowired
    private DatabaseLoginHandler databaseLoginHandler;

    @Autowired
    private LdapLoginHandler ldapLoginHandler;

    @Autowired
    private LoginSuccessHandler loginSuccessHandler;

    @Autowired
    private OtpMfaService mfaService;

    /**
     * Authenticate user with the system.
     *
     * @param username user initiating the login
     * @param password password associated with the user initiating the login
     * @return {@link LoginResponse} containing an access token and refresh token when they are provided
     * @throws org.springframework.security.core.AuthenticationException if authentication fails
     */
    public LoginResponse httpLogin(String username, String password) {
        // Loaded once and used for lockout, password rules and MFA during this login.
        SecuritySettings securitySettings = systemSettingService.loadSecuritySettings();

        // Perform check to see if account is locked
        if (bruteForceProtectionService.isAccountLocked(username, securitySettings.getLoginProtection())) {
            // Checked before the user lookup, so a username is locked by its tracked failures
            // whether or not the account exists.
            invalidLoginHandler.accountLocked(username);
        }

        Optional<UserAccount> user = meService.loadUserByUsernameNoAuth(username);

        // Agent accounts cannot log in here and are reported as unknown users.
        if (!user.isEmpty() && !user.get().isAgent()) {
            if (!user.get().isEnabled()) {
                invalidLoginHandler.disabledUser(username);
            } else if (user.get().getAuthenticationType() == AuthenticationType.LDAP) {
                ldapLoginHandler.login(user.get(), password);
            } else if (user.get().getAuthenticationType() == AuthenticationType.DATABASE) {
                if (user.get().getPassword() == null) {
                    // Throws, so a database account without a password never reaches the password
                    // check.
                    invalidLoginHandler.invalidPassword(username);
                }

                // Throws on bad credentials or an expired or non-compliant password.
                databaseLoginHandler.login(user.get(), password, securitySettings);
            } else {
                invalidLoginHandler.invalidAuthenticationType(username);
            }
        } else {
            invalidLoginHandler.unknownUser(username);
        }

        // Every InvalidLoginHandler call above throws, so here the user is present and
        // authenticated and get() cannot fail.
        if (securitySettings.isMfaEnabled()) {
            // With MFA on, the session tokens are issued only after EmailOtpMfaService.verify().
            return mfaService.initiate(user.get());
        }

        return loginSuccessHandler.login(user.get());
    }

    /**
     * Get a new access token for a valid refresh token.
     *
     * @param refreshToken refresh token to use if still valid
     * @return a new access token for the user
     */
    public String accessTokenForRefreshToken(String refreshToken) {
        // Since we haven't authenticated, we need to wrap this call with multi-tenancy support
        // to manually choose the database based on the refresh token.
        // This is necessary since the refresh token is the only token the client
        // has access to due to it being locked in using cookie domain and http-only.

        DecodedJwt token = jwtService.decodeToken(refreshToken);
        // Chosen from the token because the request itself carries no authenticated tenant.
        String tenantId = token.getTenantId();

        // The refresh token contains a different tenant ID than the current tenant given by Hibernate.
        // Update the tenant to change to the right tenant db and fetch the user.
        multiTenancyService.setTenantByTenantIdStr(Optional.ofNullable(tenantId));
        UserAccount user = meService.load(token.getUserId());

        if (!user.isEnabled()) {
            throw new DisabledException(
                String.format("Account for '%s' is disabled.", user.getUsername())
            );
        }

        /*
         * Check to see if the user seed value of the refresh token matches that of the user object
         * (which is never updated except for the first time it's set).
         * If the seed values do not match, then the refresh token is invalid.
         * For example, the original user may have been deleted from the database, but a new user was
         * created with the same id the old user had. In this situation, a refresh token generated
         * for the old user should not be valid for a new user since the seed values won't match.
         */
        if (user.getCreationDate().toInstant().toEpochMilli() != token.getUserSeed()) {
            // The seed is the creation date in epoch milliseconds, so a new account reusing an old
            // id fails this check.
            throw new BadCredentialsException(
                String.format("User '%s' provided a JWT with an invalid claim.", user.getUsername())
            );
        }

        // The refresh token's expiry is passed on so the new access token cannot outlive the
        // original session.
        long absoluteTimeoutInSeconds = token.getClaims().getExpiration().toInstant().getEpochSecond();
        String newAccessToken = jwtService.accessTokenFor(user, absoluteTimeoutInSeconds);

        // Reached only when every check passed.
        multiTenancyService.clearTenant();

        return newAccessToken;
    }
}
