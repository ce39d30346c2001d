/*
 * Unchecked exception that bundles a set of ValidationError objects and reports their error codes,
 * joined into one string, as its message.
 */
package portal.core.exception;

import java.util.Set;
import java.util.stream.Collectors;

public class ValidationException extends RuntimeException {
	
	private static final long serialVersionUID = -4090211778706413113L;
	
	private Set<ValidationError> validationErrors;
	
	public ValidationException(Set<ValidationError> validationErrors) {
		this.validationErrors = validationErrors;
	}

	@Override
	public String getMessage() {
		
		// The codes follow the set's iteration order; for example, errors with codes A and B give
		// "A, B", and an empty set gives an empty string.
		return this.validationErrors.stream()
			.map(e -> e.getErrorCode().toString())
			.collect(Collectors.joining(", "));
	}

	public Set<ValidationError> getValidationErrors() {
		return this.validationErrors;
	}

	public void setValidationErrors(Set<ValidationError> validationErrors) {
		this.validationErrors = validationErrors;
	}
}
