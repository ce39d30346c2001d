/*
 * Handles INVALID_PASSWORD tokens. verifyToken only runs the shared decodeToken checks, while
 * changeInvalidPassword decodes again, stores the new password for the token's user, then logs in
 * with it.
 */
package portal.domain.useraccount;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import portal.core.auth.DecodedJwt;
import portal.core.auth.TokenType;
import portal.core.exception.InvalidTokenException;
import portal.domain.login.LoginResponse;
import portal.domain.login.LoginService;

@Service
public class ChangeInvalidPasswordService extends AbstractUserPasswordTokenDecodingService {

    @Autowired
    private LoginService loginService;

    public void verifyToken(String token) throws InvalidTokenException {
        decodeToken(token, TokenType.INVALID_PASSWORD);
    }

    public LoginResponse changeInvalidPassword(String token, String password) throws InvalidTokenException {
        DecodedJwt decodedJwt = decodeToken(token, TokenType.INVALID_PASSWORD);
        var user = meService.setPassword(decodedJwt.getUserId(), token, password);
        // Logs in with the plaintext just set, so a successful change hands back fresh login
        // tokens.
        return loginService.httpLogin(user.getUsername(), password);
    }
}
