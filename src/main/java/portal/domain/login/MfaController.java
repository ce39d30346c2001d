package portal.domain.login;

import static org.springframework.http.HttpHeaders.SET_COOKIE;
import static org.springframework.http.MediaType.TEXT_PLAIN_VALUE;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import portal.core.annotations.CurrentUser;
import portal.domain.useraccount.UserAccount;

/**
 * Controller handling requests for validate MFA verification.
 *
 */
@RestController
@RequestMapping(
        value = "/api/auth/mfa",
        produces = TEXT_PLAIN_VALUE
)
public class MfaController {

    @Autowired
    private OtpMfaService mfaService;

    /**
     * Endpoint to validate MFA verification.
     *
     * @param mfaVerificationRequest the MFA verification request
     * @param userAccount            the authenticated user
     * @return response entity with access token as plain text and optional Set-Cookie header
     */
    @PostMapping
    public ResponseEntity<String> verify(@Valid @RequestBody MfaVerificationRequest mfaVerificationRequest,
                                         @CurrentUser UserAccount userAccount) {
        // The service decides whether the code is accepted; this method only turns its result into
        // the HTTP response.
        LoginResponse loginResponse = mfaService.verify(userAccount, mfaVerificationRequest.getCode());
        ResponseEntity.BodyBuilder response = ResponseEntity.ok();
        // Set-Cookie is added only when the service returns a refresh cookie; the access token
        // always goes in the body as plain text, matching the produces setting.
        loginResponse.getRefreshCookie().ifPresent(cookie -> response.header(SET_COOKIE, cookie));
        return response.body(loginResponse.getAccessToken());
    }
}
