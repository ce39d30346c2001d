/*
 * Creates UI user accounts and loads them for viewing or update, using the repository of a generic
 * CRUD base. Creation works in a fixed order. First it validates the request in field groups. Then
 * it rejects a username or e-mail already held by a non-deleted account, ignoring case. Then it
 * requires an org role. Last, it saves, logs and sends a USER_CREATED notification. The
 * class-level transaction covers every step, so a runtime exception from the logger or the
 * notification also rolls back the save.
 */
package portal.domain.useraccount;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import portal.core.exception.DuplicatedEntityException;
import portal.core.exception.ErrorCode;
import portal.core.exception.ResourceNotFoundException;
import portal.domain.BaseCrudService;
import portal.domain.GroupValidator;
import portal.domain.UserActionLogger;
import portal.domain.notification.NotificationService;
import portal.domain.notification.NotificationType;

/**
 * Administration of UI user accounts (agent accounts are managed by {@link AgentUserService}).
 */
@Service
@Transactional
public class UserAdminService extends BaseCrudService<UserAccount, UserAccount, UserAccountRepository> {

    private static final Logger LOG = LoggerFactory.getLogger(UserAdminService.class);

    @Autowired
    private UserRoleRepository userRoleRepository;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private UserActionLogger<UserAccount> logger;

    @Override
    protected Optional<UserAccount> loadToViewOrUpdate(Integer id) {
        // Only non-deleted accounts with no instance id are found, so deleted accounts and
        // accounts that carry an instance id cannot be viewed or updated through this service.
        return repository.findByIdAndDeletedFalseAndInstanceIdIsNull(id);
    }

    /**
     * Creates a UI user without a password: callers ({@link CreateUserAdminService}) set it or e-mail a token.
     */
    public UserAccount createUiUserAccount(CreateUserAccountRequest request) {
        // Mandatory groups are checked first, the LDAP group only for LDAP users, and formats
        // last. The unconditional Optional.get() calls below rely on these checks having rejected
        // absent values.
        GroupValidator.validateFields(request, ErrorCode.MANDATORY_FIELD,
                BaseUserAccountRequest.CreateUserMandatoryFields.class);
        if (request.getAuthenticationType() == AuthenticationType.LDAP) {
            GroupValidator.validateFields(request, ErrorCode.MANDATORY_FIELD,
                    BaseUserAccountRequest.LdapUserMandatoryFields.class);
        }
        GroupValidator.validateFields(request, ErrorCode.FIELD_FORMAT, BaseUserAccountRequest.FieldsFormat.class);

        String username = request.getUsername().get();
        String email = request.getEmail().get();
        // Both lookups ignore case and skip deleted accounts, so the name of a deleted account can
        // be reused. Username is checked before e-mail, so a request that clashes on both reports
        // USERNAME_EXISTS.
        if (repository.findByUsernameIgnoreCaseAndDeletedFalse(username).isPresent()) {
            throw new DuplicatedEntityException(ErrorCode.USERNAME_EXISTS,
                    String.format("Username '%s' already exists.", username));
        }
        if (repository.findByEmailIgnoreCaseAndDeletedFalse(email).isPresent()) {
            throw new DuplicatedEntityException(ErrorCode.EMAIL_EXISTS,
                    String.format("Email '%s' already exists.", email));
        }
        // A role that exists but whose isOrgRole is false or null is reported exactly like a
        // missing id.
        UserRole role = userRoleRepository.findById(request.getRoleId())
                .filter(found -> Boolean.TRUE.equals(found.getIsOrgRole()))
                .orElseThrow(() -> new ResourceNotFoundException(
                        String.format("Org role with id '%d' doesn't exist.", request.getRoleId())));

        UserAccount user = new UserAccount();
        user.setAuthenticationType(request.getAuthenticationType());
        user.setUsername(username);
        user.setEmail(email);
        user.setFirstName(request.getFirstName().orElse(null));
        user.setLastName(request.getLastName().orElse(null));
        user.setRole(role);
        // When the request omits the subscription, the field keeps whatever value UserAccount
        // gives it on construction.
        request.getEventAlertEmailSubscription().ifPresent(user::setEventAlertEmailSubscription);
        if (request.getAuthenticationType() == AuthenticationType.LDAP) {
            user.setUserDn(request.getUserDn().get());
        }

        // The log entry and the notification use the saved instance, which carries the generated
        // id.
        UserAccount saved = repository.save(user);
        logger.logEntityCreated(LOG, saved);
        notificationService.sendNotification(saved, NotificationType.USER_CREATED);
        return saved;
    }
}
