/*
 * Accepts only SET_PASSWORD tokens: verifyToken decodes and checks, and createPassword re-checks
 * before storing the password for the token's user, so it does not rely on an earlier verify.
 */
package portal.domain.useraccount;

import org.springframework.stereotype.Service;

import portal.core.auth.DecodedJwt;
import portal.core.auth.TokenType;
import portal.core.exception.InvalidTokenException;

@Service
public class CreatePasswordService extends AbstractUserPasswordTokenDecodingService {

    public void verifyToken(String token) throws InvalidTokenException {
        decodeToken(token, TokenType.SET_PASSWORD);
    }

    public void createPassword(String token, String password) throws InvalidTokenException {
        DecodedJwt decodedJwt = decodeToken(token, TokenType.SET_PASSWORD);
        meService.setPassword(decodedJwt.getUserId(), token, password);
    }
}
