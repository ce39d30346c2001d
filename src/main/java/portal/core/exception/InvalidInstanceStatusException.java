package portal.core.exception;

/**
 * An exception to model the following situation: A process is trying to execute a command
 * on an instance but the instance is in a different status than the expected one
 */
public class InvalidInstanceStatusException extends Exception {

    private static final long serialVersionUID = 1106084580915402787L;

    /**
     * Checked, so callers must declare or catch it. Mapped to 403 with no body.
     */
    public InvalidInstanceStatusException(String message) {
        super(message);
    }
}
