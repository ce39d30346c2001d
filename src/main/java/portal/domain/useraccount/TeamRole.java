/*
 * Join entity that links one user account to one team with a role, keyed by a composite
 * TeamRoleKey of the two ids. @MapsId fills each part of the key from its association, so the key
 * and the associations must refer to the same user and team. The two-argument constructor sets
 * both from the same objects. Equality and hash use the key only.
 */
package portal.domain.useraccount;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapsId;
import jakarta.persistence.Table;

import java.io.Serializable;

import portal.domain.team.Team;

/**
 * The role of a user within a team.
 */
@Entity
@Table(name = "team_role")
public class TeamRole implements Serializable {

    private static final long serialVersionUID = -2409722985419846583L;

    @EmbeddedId
    private TeamRoleKey id;

    /**
     * Kept out of JSON because UserAccount serializes its teamRoles; writing the account back from
     * each role would loop.
     */
    @JsonIgnore
    @ManyToOne
    @MapsId("userAccountId")
    @JoinColumn(name = "user_account_id")
    private UserAccount userAccount;

    /**
     * Loaded eagerly so that getTeam().getId(), which UserAccount's team lookups call on every
     * entry, works outside a transaction.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @MapsId("teamId")
    @JoinColumn(name = "team_id")
    private Team team;

    /**
     * The role is not part of the key, so changing it updates the existing row instead of creating
     * a new one.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "role_id")
    private UserRole role;

    public TeamRole() {
    }

    public TeamRole(UserAccount userAccount, Team team) {
        // Reads both ids at once. A user or team that has not been saved yet leaves its part of
        // the key null.
        this.id = new TeamRoleKey(userAccount.getId(), team.getId());
        this.userAccount = userAccount;
        this.team = team;
    }

    public TeamRoleKey getId() {
        return id;
    }

    public UserAccount getUserAccount() {
        return userAccount;
    }

    public Team getTeam() {
        return team;
    }

    public UserRole getRole() {
        return role;
    }

    public void setRole(UserRole role) {
        this.role = role;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TeamRole other)) return false;
        // Without a key a TeamRole equals only itself, and hashCode returns 0.
        return id != null && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
