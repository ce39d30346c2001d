package portal.domain.useraccount;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

import portal.core.auth.DecodedJwt;
import portal.core.auth.JwtService;
import portal.core.auth.TokenType;
import portal.core.exception.ErrorCode;
import portal.core.exception.InvalidTokenException;
import portal.domain.multitenancy.MultiTenancyService;

/**
 * Base for services that accept a password token, with checks in a fixed order: decode, select the
 * token's tenant, compare with the user's stored token, then check the type.
 */
public abstract class AbstractUserPasswordTokenDecodingService {

    @Autowired
    protected MultiTenancyService multiTenancyService;

    @Autowired
    protected JwtService jwtService;

    @Autowired
    protected MeService meService;

    /**
     * Converts the token to a {@link DecodedJwt} and validates its contents. If any validation check fails, an {@link
     * InvalidTokenException} is thrown.
     * @param token       the token to decode
     * @param tokenType   the expected type of the token (e.g. Set Password, Invalid Password)
     * @return the decoded token
     * @throws InvalidTokenException if any validation to the token fails
     */
    protected DecodedJwt decodeToken(String token, TokenType tokenType) throws InvalidTokenException {
        try {
            DecodedJwt decodedJwt = jwtService.decodeObfuscatedToken(token);

            // The tenant is read from the token and selected before the stored-token check, so
            // that lookup runs with the token's own tenant in place.
            multiTenancyService.setTenantByTenantIdStr(Optional.of(decodedJwt.getTenantId()));

            if (!meService.isValidPasswordToken(decodedJwt.getUserId(), token)) {
                throw new InvalidTokenException(ErrorCode.TOKEN_UNKNOWN);
            }

            if (decodedJwt.getTokenType() != tokenType) {
                throw new InvalidTokenException(ErrorCode.TOKEN_INVALID);
            }

            return decodedJwt;
        } catch (ExpiredJwtException expiredJwtException) {
            // ExpiredJwtException is a subclass of JwtException, so it must be caught first to
            // keep its own TOKEN_EXPIRED code.
            throw new InvalidTokenException(ErrorCode.TOKEN_EXPIRED);
        } catch (JwtException jwtException) {
            throw new InvalidTokenException(ErrorCode.TOKEN_INVALID);
        }
    }

}
