/*
 * Holds one code for an MFA verification, rejected when null, empty or whitespace.
 */
package portal.domain.login;

import jakarta.validation.constraints.NotBlank;

public class MfaVerificationRequest {

    @NotBlank
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
