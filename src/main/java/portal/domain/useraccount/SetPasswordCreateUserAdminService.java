/*
 * Creates UI user accounts when multitenancy is disabled, with the administrator supplying the
 * password up front. For database authentication, mandatory fields and password complexity are
 * checked before any account exists. UserAdminService then creates the account, and the password
 * is encoded, timestamped and saved in a second step.
 */
package portal.domain.useraccount;

import java.time.ZonedDateTime;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

import portal.core.exception.ErrorCode;
import portal.core.exception.ValidationError;
import portal.core.exception.ValidationException;
import portal.domain.GroupValidator;
import portal.domain.systemsetting.SystemSettingService;
import portal.domain.userpassword.PasswordValidatorService;

@Service
@ConditionalOnProperty(name = "portal.multitenancy.enabled", havingValue = "false")
public class SetPasswordCreateUserAdminService implements CreateUserAdminService {

  @Autowired
  private UserAdminService userAdminService;

  @Autowired
  private PasswordEncoder passwordEncoder;

  @Autowired
  private SystemSettingService systemSettingService;

  @Autowired
  private PasswordValidatorService passwordValidatorService;

  @Autowired
  private UserAccountRepository userAccountRepository;

  @Override
  public UserAccount createUiUserAccount(CreateUserAccountRequest request)  {

    if (request.getAuthenticationType() == AuthenticationType.DATABASE) {
      GroupValidator.validateFields(request, ErrorCode.MANDATORY_FIELD,
          BaseUserAccountRequest.DatabaseUserMandatoryFields.class);
      // get() throws NoSuchElementException if the request carries no password.
      this.validatePasswordComplexity(request.getPassword().get());
    }

    UserAccount user = userAdminService.createUiUserAccount(request);

    // Checks the created account's type rather than the request's, so the password is stored only
    // when the saved account uses database authentication.
    if (user.getAuthenticationType() == AuthenticationType.DATABASE) {
      user.setPassword(passwordEncoder.encode(request.getPassword().get()));
      user.setPasswordCreationDate(ZonedDateTime.now());
      userAccountRepository.save(user);
    }

    return user;
  }

  private void validatePasswordComplexity(String password) {
    Set<ValidationError> errors = passwordValidatorService
        .validatePasswordComplexity(
            systemSettingService.loadSecuritySettings().getPasswordValidation(), password);
    // All complexity violations from the configured password-validation settings are reported
    // together in one ValidationException.
    if (!errors.isEmpty()) {
      throw new ValidationException(errors);
    }
  }
}
