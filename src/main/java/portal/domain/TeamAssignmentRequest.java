/*
 * Request base carrying an optional team id; an id that was never set comes back as an empty
 * Optional.
 */
package portal.domain;

import java.util.Optional;

public abstract class TeamAssignmentRequest extends BaseRequest {

    private Integer teamId;

    public Optional<Integer> getTeamId() {
        return Optional.ofNullable(teamId);
    }

    public void setTeamId(Integer teamId) {
        this.teamId = teamId;
    }
}
