/*
 * Error body for export failures that carries only an error code, with no message.
 */
package portal.core.exception;

public class ExportingError {

    private final ErrorCode errorCode;

    public ExportingError(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
