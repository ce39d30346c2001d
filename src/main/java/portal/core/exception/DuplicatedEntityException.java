package portal.core.exception;

/**
 * Thrown when a duplicated entity is attempted to be inserted in the database.
 * a 400 Bad Request is returned
 */
public class DuplicatedEntityException extends ResponseBodyException {

    private static final long serialVersionUID = -9117549276563401594L;

    /**
     * The proper error code & message
     * @param errorCode
     * @param errorMessage
     */
    public DuplicatedEntityException(ErrorCode errorCode, String errorMessage) {
        // Mapped to 400, with the code and message sent as the body.
        super(errorCode, errorMessage);
    }
}
