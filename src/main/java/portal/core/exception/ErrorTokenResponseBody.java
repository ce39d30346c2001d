package portal.core.exception;

/**
 * The response object for error details, with a token
 */
public class ErrorTokenResponseBody {

    /**
     * The error code of the response
     */
    private final ErrorCode errorCode;

    /**
     * The token of the response
     */
    private final String token;

    /**
     * Basic constructor for the Details object.
     *
     * @param errorCode The error code associated with the current error.
     * @param token The token.
     */
    public ErrorTokenResponseBody(final ErrorCode errorCode, final String token) {
        // Stored as given, with no null checks. A null token is passed through to the response
        // body unchanged.
        this.errorCode = errorCode;
        this.token = token;
    }

    /**
     * @return {@link #errorCode}
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * @return {@link #token}
     */
    public String getToken() {
        return token;
    }
}
