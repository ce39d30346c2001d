package portal.core.exception;

/**
 * An exception to model the following situation: A resource is not found
 */
public class ResourceNotFoundException extends RuntimeException {

    private static final long serialVersionUID = -7526026550356434423L;

    /**
     * @param message
     */
    public ResourceNotFoundException(String message) {
        // Unchecked. Mapped to 404 with no body, and the message is only logged.
        super(message);
    }
}
