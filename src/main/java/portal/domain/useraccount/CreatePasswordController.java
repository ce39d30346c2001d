/*
 * Exposes the set-password flow over HTTP, only when portal.multitenancy.enabled is "true". A GET
 * checks a token taken from the path, and a PUT with a token and password in a validated body
 * creates the password. Both answer 204 No Content on success and let InvalidTokenException from
 * CreatePasswordService propagate.
 */
package portal.domain.useraccount;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import portal.core.exception.InvalidTokenException;

@RestController
@RequestMapping("/api/users/me/create-password")
@ConditionalOnProperty(name = "portal.multitenancy.enabled", havingValue = "true")
public class CreatePasswordController {
    @Autowired
    private CreatePasswordService createPasswordService;

    @GetMapping("/verify/{token}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void verifyToken(@PathVariable String token) throws InvalidTokenException {
        createPasswordService.verifyToken(token);
    }

    @PutMapping("/create")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void createPassword(@Valid @RequestBody TokenPasswordRequest request) throws InvalidTokenException {
        // No login follows, unlike the invalid-password flow, so the client gets no session from
        // this call.
        createPasswordService.createPassword(request.getToken(), request.getPassword());
    }
}
