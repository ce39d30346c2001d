/*
 * Manages the signed-in user's own account: Spring Security loads users by username through it,
 * and it handles profile and theme updates, password changes and resets, and the forgot-password
 * and account-unlock email flows. Each password write goes through the private setPassword, which
 * validates the new value, archives the old hash and then clears the pending token. The account's
 * resetPasswordToken field is shared by both email flows. A new forgot-password or unlock token
 * overwrites whatever was stored, and the rate check decodes the stored token to read its type and
 * issue time. Most public methods act on the account of the current session taken from
 * auditorService.
 */
package portal.domain.useraccount;

import io.jsonwebtoken.ExpiredJwtException;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.userdetails.UserCache;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import portal.core.auth.DecodedJwt;
import portal.core.auth.JwtAuthenticatedSession;
import portal.core.auth.JwtService;
import portal.core.auth.TokenType;
import portal.core.exception.DuplicatedEntityException;
import portal.core.exception.ErrorCode;
import portal.core.exception.InvalidTokenException;
import portal.core.exception.ResourceNotFoundException;
import portal.core.exception.ValidationError;
import portal.core.exception.ValidationException;
import portal.domain.BaseCrudService;
import portal.domain.GroupValidator;
import portal.domain.email.EmailService;
import portal.domain.login.BruteForceProtectionService;
import portal.domain.login.LdapLoginHandler;
import portal.domain.notification.NotificationService;
import portal.domain.notification.NotificationType;
import portal.domain.systemsetting.SecuritySettings;
import portal.domain.systemsetting.SystemSettingService;
import portal.domain.userpassword.PasswordHistory;
import portal.domain.userpassword.PasswordHistoryRepository;
import portal.domain.userpassword.PasswordValidatorService;

@Service
@Transactional
public class MeService extends BaseCrudService<UserAccount, UserAccount, UserAccountRepository>
        implements UserDetailsService {

    private static final Logger LOG = LoggerFactory.getLogger(MeService.class);

    /**
     * Minimum age of a stored token before another email of the same token type is sent: 5 * 60 =
     * 300 seconds.
     */
    static final int MINIMUM_ACCOUNT_EMAIL_INTERVAL_IN_SECONDS = 5 * 60;

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Autowired
    private PasswordHistoryRepository passwordHistoryRepository;

    @Autowired
    private SystemSettingService systemSettingService;

    @Autowired
    private PasswordValidatorService passwordValidatorService;

    @Autowired
    private JwtService jwtService;

    @Autowired
    private LdapLoginHandler ldapLoginHandler;

    /**
     * logout evicts entries from this cache, keyed by username.
     */
    @Autowired
    private UserCache userCache;

    @Autowired
    private EmailService emailService;

    /**
     * Consulted only in the unlock flow, to check and clear the lock state for a username.
     */
    @Autowired
    private BruteForceProtectionService bruteForceProtectionService;

    @Autowired
    private NotificationService notificationService;

    /**
     * Locate the user based on the username.
     * @param username the user to locate
     * @return an implementation of {@link UserDetails} that represents the credential and enabled state of the account
     * @throws UsernameNotFoundException if the requested username isn't found in the database
     */
    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        LOG.debug("Authentication attempt with username '{}'.", username);

        // A null username fails with the same exception type as an unknown one, so Spring Security
        // handles both as a failed lookup.
        if (username == null) {
            String errorMessage = "Authentication failed, username is required.";
            LOG.error(errorMessage);
            throw new UsernameNotFoundException(errorMessage);
        }

        // case-insensitive search for user
        return repository.findByUsernameIgnoreCaseAndDeletedFalse(username)
                .orElseThrow(() -> new UsernameNotFoundException(
                String.format("Username '%s' doesn't exist.", username)));
    }

    /**
     * The type check runs first, so a non-database account gets AccessDeniedException rather than
     * a password mismatch.
     */
    private void verifyPasswordIfDatabaseUser(UserAccount user, String plainTextPassword) {
        ensureIsDatabaseUser(user);
        verifyDatabasePassword(plainTextPassword, user.getPassword());
    }

    /**
     * Accounts of any type other than DATABASE are refused, because only those have a hash stored
     * locally to check or replace.
     */
    private void ensureIsDatabaseUser(UserAccount user) {
        if (!user.getAuthenticationType().equals(AuthenticationType.DATABASE)) {
            throw new AccessDeniedException(String.format("Operation is only valid for users with password stored in database: '%s'",
                    user.getUsername()));
        }
    }

    /**
     * The encoder compares the plain text against the stored hash; a mismatch becomes
     * BadCredentialsException.
     */
    private void verifyDatabasePassword(String plainTextPassword, String encryptedPassword) {
        if (!passwordEncoder.matches(plainTextPassword, encryptedPassword)) {
            throw new BadCredentialsException("Your current password is different than the one submitted.");
        }
    }

    /**
     * Complexity errors and at most one history error are gathered into one set, so the caller
     * gets every problem in a single ValidationException.
     */
    private void validatePasswordComplexityAndHistory(String password, UserAccount user) {
        SecuritySettings settings = systemSettingService.loadSecuritySettings();
        Set<ValidationError> errors = passwordValidatorService.validatePasswordComplexity(
                settings.getPasswordValidation(), password);
        passwordValidatorService.validatePasswordHistory(settings, password, user)
                .ifPresent(historyError -> errors.add(historyError));
        if (!errors.isEmpty()) {
            throw new ValidationException(errors);
        }
    }

    /**
     * Must run before the new hash is written, because it copies the current hash and its creation
     * date into the history table that later history checks compare against.
     */
    private void savePasswordHistory(UserAccount user) {
        PasswordHistory history = new PasswordHistory();
        history.setUserAccountId(user.getId());
        history.setPassword(user.getPassword());
        history.setPasswordCreationDate(user.getPasswordCreationDate());
        passwordHistoryRepository.save(history);
    }

    public UserAccount getMe() {
        UserAccount loggedUser = auditorService.getCurrentAuditor().get().getUserAccount();
        // The expiration reminder is worked out only for database users; the flag is left
        // untouched for other types.
        if (loggedUser.getAuthenticationType().equals(AuthenticationType.DATABASE)) {
            loggedUser.setPasswordExpirationReminder(
                    passwordValidatorService.isPasswordExpirationReminderNeeded(loggedUser));
        }
        return loggedUser;
    }

    public UserAccount updateMe(UpdateMeRequest request) {
        UserAccount loggedUser = auditorService.getCurrentAuditor().get().getUserAccount();
        // The copy is taken before any setter runs, so the USER_UPDATED notification carries both
        // the old and the new values.
        UserAccount original = new UserAccount(loggedUser);
        // Re-authentication depends on the type: LDAP users are checked through the LDAP login
        // handler and database users against the stored hash. Any other type skips the password
        // check here.
        if (loggedUser.getAuthenticationType().equals(AuthenticationType.LDAP)) {
            GroupValidator.validateFields(request, ErrorCode.MANDATORY_FIELD,
                    BaseUserAccountRequest.LdapUserMandatoryFields.class);
            verifyLdapPassword(loggedUser, request.getCurrentPassword());
        } else if (loggedUser.getAuthenticationType().equals(AuthenticationType.DATABASE)) {
            GroupValidator.validateFields(request, ErrorCode.MANDATORY_FIELD,
                    BaseUserAccountRequest.DatabaseUserMandatoryFields.class);
            verifyDatabasePassword(request.getCurrentPassword(), loggedUser.getPassword());
        }
        // The subscription flag is applied for every authentication type, including SAML.
        request.getEventAlertEmailSubscription().ifPresent(eventAlertEmailSubscription ->
                loggedUser.setEventAlertEmailSubscription(eventAlertEmailSubscription));
        // For SAML accounts, username, email and names in the request are ignored, and only the
        // subscription flag can change.
        if (loggedUser.getAuthenticationType() != AuthenticationType.SAML) {
            request.getUsername().ifPresent(username -> {
                //if edited username is different & user has permission, validate unique and update
                if (!username.equals(loggedUser.getUsername()) && loggedUser.hasPermission(Permission.USERS_EDIT)) {
                    validateUniqueUsername(username);
                    loggedUser.setUsername(username);
                }
            });
            request.getEmail().ifPresent(email -> {
                // The new email must not match any non-deleted account, compared ignoring case.
                if (!loggedUser.getEmail().equals(email)) {
                    validateUniqueEmail(email);
                    loggedUser.setEmail(email);
                }
            });
            request.getFirstName().ifPresent(firstName -> loggedUser.setFirstName(firstName));
            request.getLastName().ifPresent(lastName -> loggedUser.setLastName(lastName));
        }
        // The save happens before the notification, so listeners get the values that have already
        // been written.
        repository.save(loggedUser);
        notificationService.sendNotification(new UserUpdateData(original, loggedUser),
                NotificationType.USER_UPDATED);
        LOG.info("'{}' updated their own user details.", loggedUser);
        return loggedUser;
    }

    private void verifyLdapPassword(UserAccount user, String password) throws BadCredentialsException {
        // Any authentication failure from the handler propagates unchanged to updateMe.
        ldapLoginHandler.login(user, password);
    }

    public UserAccount changePassword(ChangePasswordRequest request) {
        UserAccount loggedUser = auditorService.getCurrentAuditor().get().getUserAccount();
        // Non-database users get AccessDeniedException here, before any change is made.
        verifyPasswordIfDatabaseUser(loggedUser, request.getCurrentPassword());
        // Also clears any pending reset or unlock token held on the account.
        setPassword(loggedUser, request.getNewPassword());
        repository.save(loggedUser);
        LOG.info("'{}' changed their own password.", loggedUser);
        return loggedUser;
    }

    private void validateUniqueUsername(String username) {
        // The lookup ignores case and skips deleted accounts, so "Admin" clashes with an existing
        // "admin".
        if (loadUserByUsernameNoAuth(username).isPresent()) {
            throw new DuplicatedEntityException(ErrorCode.USERNAME_EXISTS,
                    String.format("Username '%s' already exists.", username));
        }
    }

    /**
     * Checks complexity only, not history. It is used by the legacy upgrade, where the password
     * text stays the same.
     */
    private void validatePasswordComplexity(String password) {
        Set<ValidationError> errors = passwordValidatorService.validatePasswordComplexity(
                systemSettingService.loadSecuritySettings().getPasswordValidation(), password);
        if (!errors.isEmpty()) {
            throw new ValidationException(errors);
        }
    }

    @Override
    public Optional<UserAccount> loadToViewOrUpdate(Integer id) {
        // Only accounts that are not deleted and have no instance id are found.
        return repository.findByIdAndDeletedFalseAndInstanceIdIsNull(id);
    }

    private void validateUniqueEmail(String email) {
        if (loadUserByEmail(email).isPresent()) {
            throw new DuplicatedEntityException(ErrorCode.EMAIL_EXISTS,
                    String.format("Email '%s' already exists.", email));
        }
    }

    /**
     * Unlike loadUserByUsername, an unknown username gives an empty Optional instead of an
     * exception; null still throws.
     */
    public Optional<UserAccount> loadUserByUsernameNoAuth(String username) {
        if (username == null) {
            // this message is different from loadUserByUsername to be able to differentiate between these calls
            String errorMessage = "loadUserByUsernameNoAuth failed, username is required.";
            LOG.error(errorMessage);
            throw new UsernameNotFoundException(errorMessage);
        }

        return repository.findByUsernameIgnoreCaseAndDeletedFalse(username);
    }

    private Optional<UserAccount> loadUserByEmail(String email) {
        LOG.debug("Loading user of email '{}'.", email);
        // A null email throws ResourceNotFoundException instead of returning empty.
        if (email == null) {
            String errorMessage = "loadUserByEmail failed, email is required.";
            LOG.error(errorMessage);
            throw new ResourceNotFoundException(errorMessage);
        }

        return repository.findByEmailIgnoreCaseAndDeletedFalse(email);
    }

    public boolean isValidPasswordToken(int userId, String token) {
        try {
            // Any exception from load or from the token checks turns into false, so callers get a
            // yes/no answer and no failure reason.
            verifyUserAccountPasswordToken(load(userId), token, true);
            return true;
        } catch (Exception exception) {
            //not valid token
            return false;
        }
    }

    /**
     * The checks run in a fixed order: the account must be enabled, then (for password tokens
     * only) it must be a database user, then the stored token must exist and equal the given one
     * exactly. unlockAccount passes false, so accounts of any type can be unlocked.
     */
    private void verifyUserAccountPasswordToken(UserAccount user, String token, boolean passwordToken) {
        if (!user.isEnabled()) {
            throw new DisabledException(String.format("Account for '%s' is disabled.", user.getUsername()));
        }
        if (passwordToken) {
            ensureIsDatabaseUser(user);
        }

        // check token
        if (user.getResetPasswordToken() == null) {
            String errorMessage = "account token not associated with user account.";
            LOG.error(errorMessage);
            throw new BadCredentialsException(errorMessage);
        }
        // Both setPassword and unlockAccount clear the stored token after a successful check, so a
        // token works only once.
        if (!token.equals(user.getResetPasswordToken())) {
            String errorMessage = "account token received does not match stored token.";
            LOG.error(errorMessage);
            throw new BadCredentialsException(errorMessage);
        }
    }

    public UserAccount setPassword(int userId, String token, String password) {
        UserAccount user = load(userId);
        // The token must be the one currently stored for the account, whichever email flow stored
        // it.
        verifyUserAccountPasswordToken(user, token, true);

        setPassword(user, password);
        return user;
    }

    private void setPassword(UserAccount user, String password) {
        // Validation runs before anything is changed, so a rejected password leaves the hash, date
        // and token untouched.
        validatePasswordComplexityAndHistory(password, user);
        // A first password, stored as null, has nothing to archive.
        if (user.getPassword() != null) {
            savePasswordHistory(user);
        }

        user.setPassword(passwordEncoder.encode(password));
        user.setPasswordCreationDate(ZonedDateTime.now());
        // Clearing the token makes the emailed reset link single-use.
        user.setResetPasswordToken(null);

        LOG.info("'{}' password updated.", user);
    }

    /**
     * upgrade a users password. e.g. use a stronger hashing algorithm
     */
    public void upgradeIfValidLegacyPassword(UserAccount user, String plainTextPassword) {
        // Re-encodes only when the plain text matches the stored hash and still passes the current
        // complexity rules; otherwise an exception leaves the old hash. No history entry is
        // written, since the password text does not change.
        verifyDatabasePassword(plainTextPassword, user.getPassword());
        validatePasswordComplexity(plainTextPassword);

        user.setPassword(passwordEncoder.encode(plainTextPassword));
        repository.save(user);
    }

    /**
     * evicts user from user cache.
     */
    public void logout() {
        // Without a current session nothing happens. The eviction uses the username stored on the
        // session's account.
        auditorService.getCurrentAuditor().ifPresent(session ->
                userCache.removeUserFromCache(session.getUserAccount().getUsername()));
    }

    /**
     * For a non-null email, each early exit only logs and returns, so the caller cannot tell a
     * sent email from a skipped one.
     */
    public void sendForgotPasswordEmail(ForgotPasswordRequest request) {
        Optional<UserAccount> optionalUserAccount = loadUserByEmail(request.getEmail());
        if (optionalUserAccount.isEmpty()) {
            LOG.warn("Forgot password request for unknown email: '{}'", request.getEmail());
            return;
        }

        UserAccount userAccount = optionalUserAccount.get();
        if (!userAccount.getAuthenticationType().equals(AuthenticationType.DATABASE)) {
            LOG.warn("Forgot password request for non database user account: '{}'", request.getEmail());
            return;
        }

        if (!userAccount.isEnabled()) {
            LOG.warn("Forgot password request for disabled user account: '{}'", request.getEmail());
            return;
        }

        // Only a stored token of the FORGOT_PASSWORD type can block this request; a pending unlock
        // token does not.
        if (insufficientWaitBetweenEmailRequests(userAccount.getResetPasswordToken(), TokenType.FORGOT_PASSWORD)) {
            LOG.warn("Forgot password request with insufficient wait between requests: '{}'", request.getEmail());
            return;
        }

        LOG.info("Sending forgot password request for email: '{}'", request.getEmail());
        // The new token replaces any stored one, so older links from either email flow stop
        // matching.
        String token = jwtService.obfuscatedTokenFor(userAccount, TokenType.FORGOT_PASSWORD);
        userAccount.setResetPasswordToken(token);
        emailService.sendForgottenPasswordEmail(userAccount.getFirstName(),
                request.getEmail(), userAccount.getUsername(), token);
    }

    /**
     * Returns true only when a stored token decodes, has the requested type and was issued no
     * earlier than now minus 300 seconds. Example: a token issued 2 minutes ago is not before that
     * cutoff, so the request is skipped; one issued 6 minutes ago passes. A null token, a token of
     * another type or an expired token all give false. Other decode exceptions propagate.
     */
    private boolean insufficientWaitBetweenEmailRequests(String token,
                                                         TokenType tokenType) {
        if (token == null) {
            return false;
        }

        try {
            DecodedJwt existingJwt = jwtService.decodeObfuscatedToken(token);
            if (existingJwt.getTokenType() != tokenType) {
                return false;
            }
            if (!existingJwt.getClaims().getIssuedAt().before(Date.from(
                    Instant.now().minusSeconds(MINIMUM_ACCOUNT_EMAIL_INTERVAL_IN_SECONDS)))) {
                return true;
            }
        } catch (ExpiredJwtException expiredJwtException) {
            return false;
        }

        return false;
    }

    public void updateEventAlertEmailSubscription(Integer userId, boolean subscribe) {
        UserAccount userAccount = load(userId);
        // A disabled account is rejected before the flag is changed.
        if (!userAccount.isEnabled()) {
            throw new DisabledException(String.format("Account for '%s' is disabled.", userAccount.getUsername()));
        }
        userAccount.setEventAlertEmailSubscription(subscribe);
    }

    /**
     * Like the forgot-password flow, this exits quietly for an unknown, disabled or too-recent
     * request. It has no authentication-type check, and it goes ahead only when brute-force
     * protection reports the username as locked under the current login protection settings.
     */
    public void requestAccountUnlock(String username) {
        Optional<UserAccount> optionalUserAccount = loadUserByUsernameNoAuth(username);
        if (optionalUserAccount.isEmpty()) {
            LOG.warn("Unlock request for unknown username: '{}'", username);
            return;
        }

        UserAccount userAccount = optionalUserAccount.get();

        if (!userAccount.isEnabled()) {
            LOG.warn("Unlock request for disabled user account: '{}'", username);
            return;
        }

        if (insufficientWaitBetweenEmailRequests(userAccount.getResetPasswordToken(), TokenType.UNLOCK_ACCOUNT)) {
            LOG.warn("Unlock request with insufficient wait between requests: '{}'", username);
            return;
        }

        if (!bruteForceProtectionService.isAccountLocked(username,
                systemSettingService.loadSecuritySettings().getLoginProtection())) {
            LOG.warn("Unlock request when account is not locked: '{}'", username);
            return;
        }

        LOG.info("Sending unlock request for email: '{}'", userAccount.getEmail());
        // The token is stored on the account so that unlockAccount can compare it with the one
        // sent back from the email.
        String token = jwtService.obfuscatedTokenFor(userAccount, TokenType.UNLOCK_ACCOUNT);
        userAccount.setResetPasswordToken(token);
        emailService.sendUnlockAccountEmail(userAccount);
    }

    public void unlockAccount(String token) throws InvalidTokenException {
        // The account is found through the user id carried in the token; the token must be of the
        // UNLOCK_ACCOUNT type and must also equal the stored token.
        DecodedJwt jwt = jwtService.decodeObfuscatedToken(token);
        UserAccount userAccount = load(jwt.getUserId());
        if (jwt.getTokenType() != TokenType.UNLOCK_ACCOUNT) {
            throw new InvalidTokenException(ErrorCode.TOKEN_INVALID);
        }

        verifyUserAccountPasswordToken(userAccount, token, false);
        bruteForceProtectionService.unlockAccount(userAccount.getUsername(),
                systemSettingService.loadSecuritySettings().getLoginProtection());
        // Clearing the token makes the unlock link single-use.
        userAccount.setResetPasswordToken(null);
        LOG.info("Unlocked account: '{}'", userAccount.getUsername());
    }

    public UserAccount updateTheme(UpdateThemeRequest request) {
        UserAccount loggedUser = auditorService.getCurrentAuditor().get().getUserAccount();
        // The theme is stored exactly as given in the request.
        loggedUser.setTheme(request.getTheme());
        repository.save(loggedUser);
        LOG.info("'{}' changed their theme to '{}'", loggedUser, loggedUser.getTheme());
        return loggedUser;
    }
}
