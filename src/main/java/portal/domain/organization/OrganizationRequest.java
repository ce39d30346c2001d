package portal.domain.organization;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;

import java.util.Optional;

import portal.domain.GuestRequest;
import portal.domain.systemsetting.ArmrPushPolicy;

/**
 * Sets up the organization of an existing tenant schema: its admin user's name and e-mail, and optionally its ARMR push policy.
 */
public class OrganizationRequest extends GuestRequest {

    @NotBlank
    private String tenant;

    @NotBlank
    @Email
    private String email;

    private ArmrPushPolicy armrPushPolicy;

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Optional<ArmrPushPolicy> getArmrPushPolicy() {
        return Optional.ofNullable(armrPushPolicy);
    }

    public void setArmrPushPolicy(ArmrPushPolicy armrPushPolicy) {
        this.armrPushPolicy = armrPushPolicy;
    }
}
