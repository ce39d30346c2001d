package portal.domain.useraccount;

import jakarta.validation.constraints.NotBlank;

/**
 * A new password together with the e-mailed token (reset, create or invalid password).
 */
public class TokenPasswordRequest {

    /**
     * Only non-blankness is checked here, not that the token belongs to an account.
     */
    @NotBlank
    private String token;

    @NotBlank
    private String password;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
