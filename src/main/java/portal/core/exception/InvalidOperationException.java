package portal.core.exception;

/**
 * Thrown when an operation is not allowed.
 * 400 Bad Request is returned
 */
public class InvalidOperationException extends ResponseBodyException {

    private static final long serialVersionUID = 2453336253971134376L;

    /**
     * The proper error code & message
     * @param errorCode
     * @param errorMessage
     */
    public InvalidOperationException(ErrorCode errorCode, String errorMessage) {
        // Mapped to 400, with the code and message as the response body.
        super(errorCode, errorMessage);
    }
}
