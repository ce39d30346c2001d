/*
 * Runs Jakarta Bean Validation on a request, limited to the given groups. Any violations are
 * turned into a single ValidationException, and when there are none the method returns normally.
 */
package portal.domain;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.HashSet;
import java.util.Set;

import portal.core.exception.ErrorCode;
import portal.core.exception.ValidationError;
import portal.core.exception.ValidationException;

public class GroupValidator {
  /**
   * A single validator, built when the class loads, is shared by every call.
   */
  private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

  public static void validateFields(BaseRequest request, ErrorCode errorCode, Class<?>... groups) {
    // When no groups are passed, Bean Validation checks the Default group.
    Set<ConstraintViolation<BaseRequest>> constraintViolations = VALIDATOR.validate(request, groups);

    if (constraintViolations.isEmpty()) {
      return;
    }

    throw buildValidationException(errorCode, constraintViolations);
  }

  private static ValidationException buildValidationException(ErrorCode errorCode, Set<ConstraintViolation<BaseRequest>> constraintViolations) {
    Set<ValidationError> errors = new HashSet<>(constraintViolations.size());
    // Every violation gets the caller's one errorCode, so the errors record which properties
    // failed, not which constraint failed.
    constraintViolations.forEach(violation -> errors.add(new ValidationError(errorCode,
            violation.getPropertyPath().toString())));
    return new ValidationException(errors);
  }
}
