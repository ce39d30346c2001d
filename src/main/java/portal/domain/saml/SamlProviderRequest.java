package portal.domain.saml;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import portal.domain.BaseRequest;

/**
 * Create: name and IdP metadata XML (enabled defaults to true). Update: only the enabled flag.
 */
public class SamlProviderRequest extends BaseRequest {

    public interface CreateSamlProviderValidation {}
    public interface UpdateSamlProviderValidation {}

    @NotBlank(groups = CreateSamlProviderValidation.class)
    @Size(max = 255)
    private String name;

    @NotBlank(groups = CreateSamlProviderValidation.class)
    private String metadata;

    @NotNull(groups = UpdateSamlProviderValidation.class)
    private Boolean enabled;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
