/*
 * Handles the forgot-password flow, where a token must decode as a FORGOT_PASSWORD token before
 * anything else runs. A reset stores the new password through the inherited meService, then lifts
 * any brute-force lockout using the current login-protection settings.
 */
package portal.domain.useraccount;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import portal.core.auth.DecodedJwt;
import portal.core.auth.TokenType;
import portal.core.exception.InvalidTokenException;
import portal.domain.login.BruteForceProtectionService;
import portal.domain.systemsetting.SystemSettingService;

@Service
public class ResetPasswordService extends AbstractUserPasswordTokenDecodingService {

  @Autowired
  private BruteForceProtectionService bruteForceProtectionService;

  @Autowired
  private SystemSettingService systemSettingService;

  /**
   * Only decodes the token and discards the result, so it either returns normally or lets
   * InvalidTokenException reach the caller.
   */
  public void verifyToken(String token) throws InvalidTokenException {
    decodeToken(token, TokenType.FORGOT_PASSWORD);
  }

  public void resetPassword(String token, String password) throws InvalidTokenException {
    DecodedJwt jwt = decodeToken(token, TokenType.FORGOT_PASSWORD);

    UserAccount user = meService.setPassword(jwt.getUserId(), token, password);
    // a successful reset also lifts any login lockout on the account
    bruteForceProtectionService
        .unlockAccount(user.getUsername(), systemSettingService.loadSecuritySettings().getLoginProtection());
  }
}
