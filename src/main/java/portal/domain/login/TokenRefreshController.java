/*
 * Exchanges the refresh token in the session_refresh cookie for a new access token, returned as
 * plain text with status 200. A missing or blank cookie gets 401 with no body, and the login
 * service is not called.
 */
package portal.domain.login;

import static org.springframework.http.MediaType.TEXT_PLAIN_VALUE;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(
        value = "/api/auth/refresh",
        produces = TEXT_PLAIN_VALUE
)
public class TokenRefreshController {

    @Autowired
    private LoginService loginService;

    @PostMapping
    public ResponseEntity<String> refreshToken(@CookieValue(value = "session_refresh", required = false) String refreshToken) {
        // isBlank is true for null as well as empty or whitespace-only values, which covers the
        // optional cookie being absent.
        if (StringUtils.isBlank(refreshToken))
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();

        String accessToken = loginService.accessTokenForRefreshToken(refreshToken);
        return ResponseEntity.ok().body(accessToken);
    }
}
