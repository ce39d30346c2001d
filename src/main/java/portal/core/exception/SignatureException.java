/*
 * Checked exception carrying a message, so every caller must catch or declare it.
 */
package portal.core.exception;

public class SignatureException extends Exception {

    private static final long serialVersionUID = -2671946309541871305L;

    public SignatureException(String message) {
        super(message);
    }
}
