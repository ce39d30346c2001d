/*
 * Runs account-unlock requests inside the right tenant. The tenant comes from the request's
 * organisation id or from the decoded token, is set before MeService is called, and is cleared
 * afterwards.
 */
package portal.domain.useraccount;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import portal.core.auth.DecodedJwt;
import portal.core.auth.JwtService;
import portal.core.exception.ErrorCode;
import portal.core.exception.InvalidTokenException;
import portal.domain.multitenancy.MultiTenancyService;

@Service
public class UnlockAccountService {

  @Autowired
  private MultiTenancyService multiTenancyService;

  @Autowired
  private JwtService jwtService;

  @Autowired
  private MeService meService;

  public void requestUnlockEmail(UnlockAccountRequest request) {
    multiTenancyService.setTenantByTenantIdStr(request.getOrgId());
    meService.requestAccountUnlock(request.getUsername());
    multiTenancyService.clearTenant();
  }

  public void unlock(String token) throws InvalidTokenException {
    try {
      // Decoding comes first because the tenant id inside the token is needed to select the tenant
      // before MeService runs.
      DecodedJwt jwt = jwtService.decodeObfuscatedToken(token);
      multiTenancyService.setTenantByTenantIdStr(Optional.of(jwt.getTenantId()));
      meService.unlockAccount(token);
    } catch (ExpiredJwtException expiredJwtException) {
      throw new InvalidTokenException(ErrorCode.TOKEN_EXPIRED);
    } catch (JwtException jwtException) {
      throw new InvalidTokenException(ErrorCode.TOKEN_INVALID);
    } finally {
      multiTenancyService.clearTenant();
    }
  }
}
