package portal.domain.login;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.stereotype.Service;

import portal.core.auth.JwtService;
import portal.core.auth.TokenType;
import portal.core.exception.InvalidPasswordException;
import portal.domain.systemsetting.SecuritySettings;
import portal.domain.useraccount.MeService;
import portal.domain.useraccount.UserAccount;
import portal.domain.useraccount.UserAccountRepository;
import portal.domain.userpassword.PasswordValidatorService;

/**
 * Runs after LoginService has confirmed the account exists, is enabled, uses database
 * authentication and has a password.
 */
@Service
class DatabaseLoginHandler {
    @Autowired
    private PasswordValidatorService passwordValidatorService;

    @Autowired
    private AuthenticationManager authenticationManager;

    @Autowired
    private MeService meService;

    @Autowired
    private UserAccountRepository userAccountRepository;

    @Autowired
    private JwtService jwtService;

    void login(UserAccount user, String password, SecuritySettings securitySettings) {
        // If deprecated password encoding is in use for the account and the password is valid,
        // then upgrade the password to use the latest password encoding.
        if (passwordValidatorService.isEncoderDeprecated(user)) {
            // If the user has a legacy password, then we must set the password to the new encryption method
            meService.upgradeIfValidLegacyPassword(user, password);
        }

        // Authentication occurs through the Spring authentication system.
        // An exception is thrown if the username/password combination is invalid.
        UsernamePasswordAuthenticationToken loginToken = new UsernamePasswordAuthenticationToken(user.getUsername(),
            password);

        // Throws on bad credentials, so the expiry and complexity checks below run only for a user
        // who knew the password.
        authenticationManager.authenticate(loginToken);

        // The password is correct here but no longer acceptable; the user is sent to the reset
        // flow instead of getting tokens.
        if (passwordExpired(securitySettings, user) || passwordInsecure(securitySettings, password)) {
            throwInvalidPasswordException(user);
        }
    }

    private boolean passwordExpired(SecuritySettings settings, UserAccount user) {
        return passwordValidatorService.isPasswordExpired(settings, user);
    }

    private boolean passwordInsecure(SecuritySettings settings, String password) {
        // The validator returns the list of broken rules; an empty list means the password
        // complies.
        return !passwordValidatorService.validatePasswordComplexity(settings.getPasswordValidation(), password).isEmpty();
    }

    /**
     * Never returns normally, so login() never completes after it.
     */
    private void throwInvalidPasswordException(UserAccount user) {
        String token = jwtService.obfuscatedTokenFor(user, TokenType.INVALID_PASSWORD);
        user.setResetPasswordToken(token);
        // Saved before throwing so the reset request can later be matched against the stored
        // token.
        userAccountRepository.save(user);

        throw new InvalidPasswordException(token);
    }
}
