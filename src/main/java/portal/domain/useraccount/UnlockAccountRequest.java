/*
 * Guest request naming, by username, the account to unlock. Validation requires the username to be
 * non-blank.
 */
package portal.domain.useraccount;

import jakarta.validation.constraints.NotBlank;

import portal.domain.GuestRequest;

public class UnlockAccountRequest extends GuestRequest {

    @NotBlank
    private String username;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
