/*
 * Request body carrying a single role id; validation rejects it when roleId is null.
 */
package portal.domain.team;

import jakarta.validation.constraints.NotNull;

public class RoleRequest {

    @NotNull
    private Integer roleId;

    public Integer getRoleId() {
        return roleId;
    }

    public void setRoleId(Integer roleId) {
        this.roleId = roleId;
    }
}
