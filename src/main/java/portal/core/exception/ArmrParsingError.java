package portal.core.exception;

/**
 * Response body for ARMR text that cannot be parsed or is not a valid app (INVALID_ARMR_FILE with the parser's message).
 */
public class ArmrParsingError extends ErrorResponseBody {

    /**
     * It adds no state. The subclass type alone marks parser failures.
     */
    public ArmrParsingError(final ErrorCode errorCode, final String errorMessage) {
        super(errorCode, errorMessage);
    }
}
