package portal.core.exception;

import java.util.Set;

/**
 * An exception denoting that the provided password does not follow the password complexity requirements. This is a specialised
 * case of the {@link ValidationException}.
 */
public class PasswordComplexityException extends ValidationException {

    private static final long serialVersionUID = 4808237452656527000L;

    /**
     * @param validationErrors a number of validation errors that led to this exception being thrown
     */
    public PasswordComplexityException(Set<ValidationError> validationErrors) {
        // Handled as a ValidationException: 400, with the set of validation errors as the body.
        super(validationErrors);
    }

}
