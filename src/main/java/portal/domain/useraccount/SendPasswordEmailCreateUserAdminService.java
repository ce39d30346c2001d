/*
 * Creates UI user accounts when multitenancy is enabled and leaves the password for the user to
 * choose. Database-authenticated accounts get a SET_PASSWORD token saved on the account and an
 * onboarding email for the current tenant. Accounts with any other authentication type are
 * returned as created, with no token or email.
 */
package portal.domain.useraccount;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

import portal.core.auth.JwtService;
import portal.core.auth.TokenType;
import portal.domain.email.EmailService;
import portal.domain.multitenancy.TenantIdentifierResolver;

@Service
@ConditionalOnProperty(name = "portal.multitenancy.enabled", havingValue = "true")
public class SendPasswordEmailCreateUserAdminService implements CreateUserAdminService {

  @Autowired
  private UserAdminService userAdminService;

  @Autowired
  private EmailService emailService;

  @Autowired
  private JwtService jwtService;

  @Autowired
  private UserAccountRepository userAccountRepository;

  @Autowired
  private TenantIdentifierResolver tenantIdentifierResolver;

  @Override
  public UserAccount createUiUserAccount(CreateUserAccountRequest request)  {
    UserAccount user = userAdminService.createUiUserAccount(request);

    if (user.getAuthenticationType() == AuthenticationType.DATABASE) {
      // The token is set and saved before the email is sent, so the account already holds it when
      // the onboarding message is built.
      String token = jwtService.obfuscatedTokenFor(user, TokenType.SET_PASSWORD);
      user.setResetPasswordToken(token);
      userAccountRepository.save(user);

      if (user.getAuthenticationType().equals(AuthenticationType.DATABASE)) {
        emailService.sendOnboardingEmail(user, tenantIdentifierResolver.resolveCurrentTenantIdentifier());
      }
    }
    return user;
  }
}
