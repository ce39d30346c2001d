/*
 * Holds a mod sent for parsing, creation or update, validated per operation through group marker
 * interfaces; version is written back to JSON as its toString text.
 */
package portal.domain.mod;

import armrlang.api.core.ArmrVersion;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Optional;

import portal.domain.BaseRequest;

/**
 * A mod to parse (content), create (content, modName, enabled) or update (modName, version, description).
 * The version is bound from JSON text such as "1.2" by ArmrVersionDeserializer.
 */
public class ArmrModRequest extends BaseRequest {

    public interface ParseModValidation {}
    public interface CreateModValidation {}
    public interface UpdateModValidation {}

    @NotBlank(groups = {ParseModValidation.class, CreateModValidation.class})
    private String content;

    @NotBlank(groups = {CreateModValidation.class, UpdateModValidation.class})
    @Size(max = 128)
    private String modName;

    /**
     * Boolean, so a missing value stays null and fails the creation check.
     */
    @NotNull(groups = CreateModValidation.class)
    private Boolean enabled;

    private String description;

    @NotNull(groups = UpdateModValidation.class)
    private ArmrVersion version;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getModName() {
        return modName;
    }

    public void setModName(String modName) {
        this.modName = modName;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Description has no constraint; a missing one gives an empty Optional.
     */
    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @JsonSerialize(using = ToStringSerializer.class)
    public ArmrVersion getVersion() {
        return version;
    }

    public void setVersion(ArmrVersion version) {
        this.version = version;
    }
}
