/*
 * Exposes the unlock flow over HTTP: a PUT with a validated body asks for an unlock email, and a
 * PUT with the token in the path performs the unlock. Both answer 204 No Content and delegate to
 * UnlockAccountService.
 */
package portal.domain.useraccount;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import portal.core.exception.InvalidTokenException;

@RestController
@RequestMapping("/api/users/me/unlock")
public class UnlockAccountController {

  @Autowired
  private UnlockAccountService unlockAccountService;

  @PutMapping
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void requestUnlockEmail(@Valid @RequestBody UnlockAccountRequest request) {
    unlockAccountService.requestUnlockEmail(request);
  }

  @PutMapping("/{token}")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void unlock(@PathVariable String token) throws InvalidTokenException {
    unlockAccountService.unlock(token);
  }
}
