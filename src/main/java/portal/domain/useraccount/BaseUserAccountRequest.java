package portal.domain.useraccount;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.Optional;

import portal.domain.BaseRequest;

/**
 * User details shared by the create and update requests. Every field is optional unless a validation group says otherwise.
 */
public abstract class BaseUserAccountRequest extends BaseRequest {

    /** Format of the fields that are present. */
    public interface FieldsFormat {}

    /** Fields required for (or from) an LDAP user. */
    public interface LdapUserMandatoryFields {}

    /** Fields required for (or from) a database user. */
    public interface DatabaseUserMandatoryFields {}

    /** Fields required to create any user. */
    public interface CreateUserMandatoryFields {}

    private static final String NOT_BLANK = ".*\\S.*";

    /**
     * Presence is checked only in the create group. The format group runs on any present value;
     * for example, "   " fails and null passes.
     */
    @NotBlank(groups = CreateUserMandatoryFields.class)
    @Size(max = 255, groups = FieldsFormat.class)
    @Pattern(regexp = NOT_BLANK, groups = FieldsFormat.class)
    private String username;

    @NotBlank(groups = CreateUserMandatoryFields.class)
    @Email(groups = FieldsFormat.class)
    @Size(max = 255, groups = FieldsFormat.class)
    @Pattern(regexp = NOT_BLANK, groups = FieldsFormat.class)
    private String email;

    @Size(max = 255, groups = FieldsFormat.class)
    private String firstName;

    @Size(max = 255, groups = FieldsFormat.class)
    private String lastName;

    /**
     * Empty means the field was absent from the request.
     */
    public Optional<String> getUsername() {
        return Optional.ofNullable(username);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Optional<String> getEmail() {
        return Optional.ofNullable(email);
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Optional<String> getFirstName() {
        return Optional.ofNullable(firstName);
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public Optional<String> getLastName() {
        return Optional.ofNullable(lastName);
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
