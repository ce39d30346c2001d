/*
 * Persistent team with a name, description and two timestamps, referenced by applications,
 * policies, access keys and team roles. Each collection is mapped by a team field on the related
 * entity, so the related row owns the link. Only teamRoles cascades from here; removing a TeamRole
 * from that set deletes its row when the session flushes. All four collections are kept out of
 * JSON. Equality and hash go by the database id alone.
 */
package portal.domain.team;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import portal.domain.BaseEntity;
import portal.domain.accesskey.AccessKey;
import portal.domain.application.Application;
import portal.domain.policy.Policy;
import portal.domain.useraccount.TeamRole;

@Entity
@Table(name = "team")
public class Team extends BaseEntity<Integer> {

    private static final long serialVersionUID = 5410693423093734529L;

    /**
     * allocationSize 1 makes each insert take exactly one value from team_team_id_seq, so ids
     * match the sequence with no gaps from pooling.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "team_seq_gen")
    @SequenceGenerator(name = "team_seq_gen", sequenceName = "team_team_id_seq", allocationSize = 1)
    @Column(name = "team_id")
    private Integer id;

    private String name;

    private String description;

    /**
     * Set to the construction time. When JPA loads a row it overwrites this with the stored value;
     * the X in the pattern writes the zone offset, Z for UTC.
     */
    @Column(name = "creation_date")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssX")
    private ZonedDateTime creationDate = ZonedDateTime.now();

    /**
     * Changes only through setLastUpdated; setName and setDescription leave it untouched.
     */
    @Column(name = "last_updated")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssX")
    private ZonedDateTime lastUpdated = ZonedDateTime.now();

    @JsonIgnore
    @OneToMany(mappedBy = "team")
    private Set<Application> applications = new HashSet<>();

    @JsonIgnore
    @OneToMany(mappedBy = "team")
    private Set<Policy> policies = new HashSet<>();

    @JsonIgnore
    @OneToMany(mappedBy = "team")
    private Set<AccessKey> accessKeys = new HashSet<>();

    /**
     * UserAccount.teamRoles cascades too, so a TeamRole reachable from either side is saved with
     * it.
     */
    @JsonIgnore
    @OneToMany(mappedBy = "team", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<TeamRole> teamRoles = new HashSet<>();

    public Team() {
    }

    /**
     * Copies only name and description; the id stays null until the entity is persisted, and both
     * timestamps hold the construction time.
     */
    public Team(TeamRequest request) {
        this.name = request.getName();
        this.description = request.getDescription();
    }

    @Override
    public Integer getId() {
        return id;
    }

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

    public ZonedDateTime getCreationDate() {
        return creationDate;
    }

    public ZonedDateTime getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(ZonedDateTime lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * Teams are equal by id (works with Hibernate proxies, ApplicationAccessControl compares teams with equals).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Team other)) return false;
        // A team whose id is still null equals only itself. Two unsaved teams with the same name
        // are therefore unequal, while a proxy and a loaded entity with id 5 are equal.
        return getId() != null && getId().equals(other.getId());
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 while the id is null.
        return Objects.hashCode(getId());
    }

    @Override
    public String toStringHook() {
        return ", name=" + name;
    }
}
