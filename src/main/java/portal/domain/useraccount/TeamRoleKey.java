/*
 * Composite key embedded in an entity, pairing a user account id with a team id. Equality and hash
 * code use both values, as JPA needs for identifier lookups.
 */
package portal.domain.useraccount;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

@Embeddable
public class TeamRoleKey implements Serializable {

  @Column(name = "user_account_id")
  private int userAccountId;

  @Column(name = "teamId")
  private int teamId;

  /**
   * No-argument constructor required for JPA to instantiate the embeddable.
   */
  public TeamRoleKey() {}

  public TeamRoleKey(int userAccountId, int teamId) {
    this.userAccountId = userAccountId;
    this.teamId = teamId;
  }

  public int getUserAccountId() {
    return userAccountId;
  }

  public void setUserAccountId(int userAccountId) {
    this.userAccountId = userAccountId;
  }

  public int getTeamId() {
    return teamId;
  }

  public void setTeamId(int teamId) {
    this.teamId = teamId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    TeamRoleKey that = (TeamRoleKey) o;

    if (userAccountId != that.userAccountId) return false;
    return teamId == that.teamId;
  }

  @Override
  public int hashCode() {
    int result = userAccountId;
    // Combines both ids, e.g. userAccountId 2 and teamId 5 give 31 * 2 + 5 = 67.
    result = 31 * result + teamId;
    return result;
  }
}
