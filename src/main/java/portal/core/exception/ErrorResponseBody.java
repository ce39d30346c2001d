/*
 * An immutable error code and optional message, exposed through getters as the body of error
 * responses; subclasses such as ArmrParsingError only name a case.
 */
package portal.core.exception;

/**
 * The response object for error details
 */
public class ErrorResponseBody {

    private final ErrorCode errorCode;

    private final String errorMessage;

    public ErrorResponseBody(final ErrorCode errorCode) {
        // The message stays null when the code alone describes the error.
        this(errorCode, null);
    }

    public ErrorResponseBody(final ErrorCode errorCode, final String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
