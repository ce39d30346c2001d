package portal.domain.accesskey;

import portal.domain.TeamAssignmentRequest;

public class AccessKeyRequest extends TeamAssignmentRequest {

    private String description;

    private Boolean enabled;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
