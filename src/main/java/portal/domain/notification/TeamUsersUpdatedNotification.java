/*
 * Record for a team membership change that carries the team plus one of three optional parts. Each
 * convenience constructor sets only one part and leaves the other two null.
 */
package portal.domain.notification;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Set;

import portal.domain.team.Team;
import portal.domain.useraccount.TeamRoleWithPermissions;

/**
 * Null components are left out of the JSON, so building with a Set gives team and usersRemoved
 * only.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record TeamUsersUpdatedNotification(
    Team team,
    List<TeamRoleWithPermissions> usersAdded,
    Set<Integer> usersRemoved,
    TeamRoleWithPermissions userUpdated
) {

    public TeamUsersUpdatedNotification(Team team, List<TeamRoleWithPermissions> usersAdded) {
        this(team, usersAdded, null, null);
    }

    public TeamUsersUpdatedNotification(Team team, Set<Integer> usersRemoved) {
        this(team, null, usersRemoved, null);
    }

    public TeamUsersUpdatedNotification(Team team, TeamRoleWithPermissions userUpdated) {
        this(team, null, null, userUpdated);
    }
}
