/*
 * Record wrapping a list of TeamRoleWithPermissions entries.
 */
package portal.domain.notification;

import java.util.List;

import portal.domain.useraccount.TeamRoleWithPermissions;

public record UserTeamsNotification(List<TeamRoleWithPermissions> teamRoles) {

}
