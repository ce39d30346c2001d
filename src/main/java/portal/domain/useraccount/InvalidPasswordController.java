/*
 * Lets a user whose password was rejected set a new one with an INVALID_PASSWORD token: a GET
 * checks the token, and a PUT changes the password and logs the user in at once. The access token
 * comes back as a plain-text body, and any refresh cookie goes into a Set-Cookie header.
 */
package portal.domain.useraccount;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import portal.core.exception.InvalidTokenException;
import portal.domain.login.LoginResponse;

@RestController
@RequestMapping(value = "/api/users/me/invalid-password", produces = "text/plain")
public class InvalidPasswordController {
    @Autowired
    private ChangeInvalidPasswordService changeInvalidPasswordService;

    @GetMapping("/verify/{token}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void verifyToken(@PathVariable String token) throws InvalidTokenException {
        changeInvalidPasswordService.verifyToken(token);
    }

    @PutMapping
    public ResponseEntity<String> changeInvalidPassword(@Valid @RequestBody TokenPasswordRequest request)
            throws InvalidTokenException {
        LoginResponse loginResponse = changeInvalidPasswordService.changeInvalidPassword(request.getToken(), request
                .getPassword());

        // Kept as a builder so the header can be added only when a refresh cookie is present,
        // before the body is set.
        ResponseEntity.BodyBuilder response = ResponseEntity.ok();

        loginResponse.getRefreshCookie()
                .ifPresent(refreshCookie -> response.header(HttpHeaders.SET_COOKIE, refreshCookie));

        // An empty refresh cookie just leaves the header off; the 200 body is still the access
        // token.
        return response.body(loginResponse.getAccessToken());
    }
}
