/*
 * Authentication failure that carries only a message; as an AuthenticationException, Spring
 * Security's failure handling treats it like any other failed login.
 */
package portal.core.exception;

import org.springframework.security.core.AuthenticationException;

public class InvalidAccountException extends AuthenticationException {

    private static final long serialVersionUID = 4589273104968231744L;

    public InvalidAccountException(String message) {
        super(message);
    }
}
