package portal.core.exception;

/**
 * InvalidTokenException thrown where: 
 * 1. When registering or resetting password and token is invalid/expired 
 * 2. When token is invalid/expired for the other
 * methods
 */
public class InvalidTokenException extends Exception {

    /**
     * Error code
     */
    private final ErrorCode errorCode;

    /**
     * Constructs a {@code InvalidTokenException} with the given error code
     * 
     * @param errorCode errorCode
     */
    public InvalidTokenException(ErrorCode errorCode) {
        // errorCode must not be null, since toString() is called on it. The message is then the
        // constant's name, e.g. TOKEN_EXPIRED.
        super(errorCode.toString());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return this.errorCode;
    }
   
}
