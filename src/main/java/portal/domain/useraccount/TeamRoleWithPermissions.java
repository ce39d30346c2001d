/*
 * Pairs a user's role in a team with an optional permission list for JSON output, where a null
 * permission list is left out.
 */
package portal.domain.useraccount;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.List;

import portal.domain.Views;

@JsonView(Views.Restricted.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record TeamRoleWithPermissions(int teamId, int userId, UserRole role, List<Permission> permissions) {

  public TeamRoleWithPermissions(int teamId, int userId, UserRole role) {
    this(teamId, userId, role, null);
  }

  /**
   * Permissions are serialised only under the Detailed view.
   */
  @JsonView(Views.Detailed.class)
  @Override
  public List<Permission> permissions() {
    return permissions;
  }
}
