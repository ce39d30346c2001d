package portal.domain.login;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.server.Cookie;
import org.springframework.http.ResponseCookie;
import org.springframework.stereotype.Service;

import portal.core.auth.JwtService;
import portal.domain.systemsetting.SecuritySettings;
import portal.domain.systemsetting.SystemSettingService;
import portal.domain.useraccount.UserAccount;

/**
 * Logic that occurs following successful login via any valid means.
 */
@Service
public class LoginSuccessHandler {
    @Autowired
    private SystemSettingService systemSettingService;

    @Autowired
    private JwtService jwtService;

    /**
     * Logic that occurs following a successful login.
     */
    public LoginResponse login(UserAccount user) {
        // Used by both the password login and the MFA verify step, so both paths end with the same
        // tokens.
        String accessToken = jwtService.accessTokenFor(user);
        String refreshCookie = generateRefreshCookie(jwtService.refreshTokenFor(user));

        return new LoginResponse(accessToken, refreshCookie);
    }

    /**
     * Create and return a refresh cookie with default security specifications.
     * <p>
     * The cookie will be http-only, secure, with same site strictness,
     * and a max age of the absolute timeout (which is entered in minutes, but
     * needs to be returned in seconds).
     * <p>
     * The path is set so that the cookie is only sent to the refresh endpoint where
     * it is needed, preventing it from getting sent for every request, which
     * counteracts the reason for using cookies in the first place.
     *
     * @return refresh cookie
     */
    private String generateRefreshCookie(String refreshToken) {
        // Loaded per call, so a changed timeout applies to the next login.
        SecuritySettings settings = systemSettingService.loadSecuritySettings();

        // Example: an absolute timeout of 30 minutes gives a max age of 1800 seconds. HTTP-only
        // and SameSite Strict keep the token away from scripts and cross-site requests.
        ResponseCookie cookie =
            ResponseCookie.from("session_refresh", refreshToken)
                .httpOnly(true)
                .secure(true)
                .path("/api/auth/refresh")
                // converting from minutes to seconds
                .maxAge(settings.getAbsoluteTokenTimeoutPeriod().intValue() * 60)
                .sameSite(Cookie.SameSite.STRICT.attributeValue())
                .build();

        // Serialised in Set-Cookie header format for LoginController.
        return cookie.toString();
    }
}
