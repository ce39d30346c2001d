/*
 * Turns the fixed user account with id 1 of the current tenant into that organization's admin and
 * starts onboarding. create renames the account with the "admin_" prefix, sets the email, blanks
 * the password and stores a set-password token. It saves ARMR settings only when a non-OFF push
 * policy is supplied, then emails the onboarding message with the current tenant identifier.
 */
package portal.domain.organization;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import portal.core.auth.JwtService;
import portal.core.auth.TokenType;
import portal.domain.email.EmailService;
import portal.domain.multitenancy.TenantIdentifierResolver;
import portal.domain.systemsetting.ArmrPushPolicy;
import portal.domain.systemsetting.ArmrSettings;
import portal.domain.systemsetting.SystemSettingService;
import portal.domain.useraccount.UserAccount;
import portal.domain.useraccount.UserAdminService;

@Service
@Transactional
public class OrganizationService {
  private static final Logger LOG = LoggerFactory.getLogger(OrganizationService.class);
  /**
   * Id of the existing account reused as the organization admin; create loads this account rather
   * than making a new one.
   */
  static final int USER_ID = 1;
  static final String USERNAME_PREFIX = "admin_";

  @Autowired private UserAdminService userAdminService;
  @Autowired private JwtService jwtService;
  @Autowired private EmailService emailService;
  @Autowired private SystemSettingService systemSettingService;
  @Autowired private TenantIdentifierResolver tenantIdentifierResolver;

  public void create(String tenant, String email, Optional<ArmrPushPolicy> armrPushPolicy) {
    LOG.info(String.format("Creating organization for tenant: '%s' with email: '%s'", tenant, email));
    UserAccount user = userAdminService.load(USER_ID);
    // Example: tenant "acme" gives the username "admin_acme".
    user.setUsername(USERNAME_PREFIX + tenant);
    user.setEmail(email);
    // The password is cleared and replaced by a SET_PASSWORD token, so the admin sets a password
    // through the onboarding email.
    user.setPassword(null);
    user.setResetPasswordToken(jwtService.obfuscatedTokenFor(user, TokenType.SET_PASSWORD));

    // An absent value or OFF leaves the stored ARMR settings as they are.
    if (armrPushPolicy.isPresent() && !armrPushPolicy.get().equals(ArmrPushPolicy.OFF)) {
      systemSettingService.updateArmrSettings(new ArmrSettings(armrPushPolicy.get()));
    }

    emailService.sendOnboardingEmail(user, tenantIdentifierResolver.resolveCurrentTenantIdentifier());
  }
}
