/*
 * Holds a login's username and password, each rejected by validation when null, empty or only
 * whitespace; further fields come from GuestRequest.
 */
package portal.domain.login;

import jakarta.validation.constraints.NotBlank;

import portal.domain.GuestRequest;

public class LoginRequest extends GuestRequest {

    @NotBlank
    private String username;

    @NotBlank
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
