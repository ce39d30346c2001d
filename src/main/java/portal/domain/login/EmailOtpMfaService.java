package portal.domain.login;

import java.security.SecureRandom;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Service;

import portal.core.auth.JwtService;
import portal.domain.email.EmailService;
import portal.domain.useraccount.UserAccount;
import portal.domain.useraccount.UserAccountRepository;

/**
 * Implementation of MFA one-time-password flow based on an emailed OTP. The
 * generation and storage of the passcode is "hidden" within this class, while
 * the storage and email of the MFA code is delegated to the relevant services.
 */
@Service
class EmailOtpMfaService implements OtpMfaService {
    private static final int TOKEN_MIN = 100000;
    private static final int TOKEN_MAX = 999999;
    private static final SecureRandom RANDOM = new SecureRandom();

    @Autowired
    private JwtService jwtService;

    @Autowired
    private LoginSuccessHandler loginSuccessHandler;

    @Autowired
    private UserAccountRepository userAccountRepository;

    @Autowired
    private EmailService emailService;

    @Override
    public LoginResponse initiate(UserAccount user) {
        // Always six digits with no leading zero, since the origin is 100000.
        String token = String.valueOf(RANDOM.nextInt(TOKEN_MIN, TOKEN_MAX));
        // Stored on the account so verify() can compare it; a new initiate() replaces any earlier
        // code.
        user.setMfaCode(token);
        userAccountRepository.save(user);
        emailService.sendOtpEmail(user);

        // Only the MFA access token is returned, with no refresh cookie; full session tokens come
        // from verify().
        return new LoginResponse(jwtService.mfaAccessTokenFor(user));
    }

    @Override
    public LoginResponse verify(UserAccount user, String code) {
        // Compared before the stored code is cleared, so the result survives the reset below.
        boolean matchingMfaCode = code.equals(user.getMfaCode());
        // Cleared on both match and mismatch, so every code works once and a wrong guess forces a
        // new initiate().
        user.setMfaCode(null);
        userAccountRepository.save(user);
        if (!matchingMfaCode) {
            throw new BadCredentialsException(String.format("User '%s' entered invalid MFA OTP.", user.getUsername()));
        }

        return loginSuccessHandler.login(user);
    }
}
