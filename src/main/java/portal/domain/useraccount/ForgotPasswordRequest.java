/*
 * Guest request naming the e-mail address whose password was forgotten. It must be non-blank and
 * well formed to pass validation.
 */
package portal.domain.useraccount;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;

import portal.domain.GuestRequest;

public class ForgotPasswordRequest extends GuestRequest {

    @NotBlank
    @Email
    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
