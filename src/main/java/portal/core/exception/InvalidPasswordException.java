package portal.core.exception;

import org.springframework.security.authentication.AccountStatusException;

/**
 * AccountStatusException thrown when an authentication request is rejected because the password is not valid
 */
public class InvalidPasswordException extends AccountStatusException {

    /**
     * The token
     */
    private final String token;

    /**
     * Constructs a {@code InvalidPasswordException} with the given token.
     * @param token token
     */
    public InvalidPasswordException(String token) {
        // The message is the code name PASSWORD_INVALID. The token is carried separately and is
        // exposed only through getToken().
        super(ErrorCode.PASSWORD_INVALID.toString());
        this.token = token;
    }

    /**
     * 
     * @return token
     */
    public String getToken() {
        return this.token;
    }

}
