/*
 * Contract for building a user account from a CreateUserAccountRequest.
 */
package portal.domain.useraccount;

public interface CreateUserAdminService {

    UserAccount createUiUserAccount(CreateUserAccountRequest request);
}
