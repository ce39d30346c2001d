package portal.core.exception;

/**
 * Extension of RuntimeException that has a body to include in the response.
 * The class is read by a global handler {@link GlobalExceptionHandler}
 */
public class ResponseBodyException extends RuntimeException {

    private static final long serialVersionUID = -6135972937076560444L;

    /**
     * The proper error code & message
     */
    private final ErrorResponseBody body;

    /**
     * 
     * @param errorCode
     * @param errorMessage
     */
    public ResponseBodyException(ErrorCode errorCode, String errorMessage) {
        // errorCode.name() is called here, so a null code throws a NullPointerException.
        super("[" + errorCode.name() + "]: " + errorMessage);
        this.body = new ErrorResponseBody(errorCode, errorMessage);
    }

    /**
     * @return {@link #body}
     */
    public ErrorResponseBody getBody() {
        return body;
    }
    
    @Override
    public String getMessage(){
        // Rebuilt from the body each time as "[CODE]: message". A null message gives e.g.
        // "[DUPLICATED_TEAM]: null".
        return "[" + body.getErrorCode().name() + "]: " + body.getErrorMessage();
    }
}
