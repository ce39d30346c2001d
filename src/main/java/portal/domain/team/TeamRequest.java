/*
 * Request body shared by the team create, update and membership endpoints; each endpoint reads
 * only the fields it needs.
 */
package portal.domain.team;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.Optional;
import java.util.Set;

import portal.domain.BaseRequest;

public class TeamRequest extends BaseRequest {

    /**
     * Marker interfaces naming validation groups, so the controller can demand a name on create
     * and on update.
     */
    interface CreateTeamValidation {}
    interface UpdateTeamValidation {}

    @NotBlank(groups = {CreateTeamValidation.class, UpdateTeamValidation.class})
    @Size(max = 128)
    private String name;

    private String description;

    private Set<Integer> usersToAdd;

    /**
     * Role given to every user added by the same request.
     */
    private Integer roleId;

    private Set<Integer> usersToRemove;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Wraps the possibly null set in Optional; an empty set is still returned as present, so
     * callers check emptiness separately.
     */
    public Optional<Set<Integer>> getUsersToAdd() {
        return Optional.ofNullable(usersToAdd);
    }

    public void setUsersToAdd(Set<Integer> usersToAdd) {
        this.usersToAdd = usersToAdd;
    }

    public Integer getRoleId() {
        return roleId;
    }

    public void setRoleId(Integer roleId) {
        this.roleId = roleId;
    }

    public Optional<Set<Integer>> getUsersToRemove() {
        return Optional.ofNullable(usersToRemove);
    }

    public void setUsersToRemove(Set<Integer> usersToRemove) {
        this.usersToRemove = usersToRemove;
    }
}
