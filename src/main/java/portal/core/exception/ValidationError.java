/*
 * Mutable holder that pairs an ErrorCode with an optional expected value, used as the element type
 * of a ValidationException's error set.
 */
package portal.core.exception;

/**
 * equals and hashCode are not overridden, so two instances with the same code and value count as
 * distinct members of a Set.
 */
public class ValidationError {
	
	private ErrorCode errorCode;
	
	private Object expectedValue;
	
	/**
	 * With this constructor the expected value stays null.
	 */
	public ValidationError(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public ValidationError(ErrorCode errorCode, Object expectedValue) {
		this.errorCode = errorCode;
		this.expectedValue = expectedValue;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public Object getExpectedValue() {
		return expectedValue;
	}

	public void setExpectedValue(Object expectedValue) {
		this.expectedValue = expectedValue;
	}
}
