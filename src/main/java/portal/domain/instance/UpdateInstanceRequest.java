package portal.domain.instance;

import jakarta.validation.constraints.Size;

import java.util.Optional;

/**
 * One of three operations on an instance, in this order of precedence: rename (alias), undelete, assign to an application.
 */
public class UpdateInstanceRequest {

    @Size(max = 255)
    private String alias;

    private Integer applicationId;
    /**
     * Primitive, so an omitted flag is false.
     */
    private boolean undelete;

    /**
     * Empty means no rename. An empty string is still a present alias.
     */
    public Optional<String> getAlias() {
        return Optional.ofNullable(alias);
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Integer getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(Integer applicationId) {
        this.applicationId = applicationId;
    }

    public boolean isUndelete() {
        return undelete;
    }

    public void setUndelete(boolean undelete) {
        this.undelete = undelete;
    }
}
