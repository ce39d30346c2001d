/*
 * JPA entity for a role. It has a name, two flags saying whether it may serve as an org role or a
 * team role, and a permission set loaded eagerly through the user_role_permission join table.
 * hasPermission answers permission checks from that set. In JSON the role appears in Restricted
 * views, but its permissions appear only in Detailed views.
 */
package portal.domain.useraccount;

import com.fasterxml.jackson.annotation.JsonView;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

import portal.domain.BaseEntity;
import portal.domain.Views;

/**
 * A named set of permissions. An org role is assigned to a user account, a team role to a user within a team.
 */
@Entity
@Table(name = "user_role")
@JsonView(Views.Restricted.class)
public class UserRole extends BaseEntity<Integer> {

    private static final long serialVersionUID = 2719340263571946120L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "user_role_seq_gen")
    @SequenceGenerator(name = "user_role_seq_gen", sequenceName = "user_role_role_id_seq", allocationSize = 1)
    @Column(name = "role_id")
    private Integer id;

    private String name;

    /**
     * These boxed flags start false on new instances, but a database null stays null after
     * loading. For that reason they are compared with Boolean.TRUE.equals, as UserAdminService
     * does.
     */
    @Column(name = "is_org_role")
    private Boolean isOrgRole = false;

    @Column(name = "is_team_role")
    private Boolean isTeamRole = false;

    /**
     * Eager fetching loads the permissions together with the role, so hasPermission still works
     * after the persistence session has closed.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "user_role_permission",
            joinColumns = @JoinColumn(name = "role_id"),
            inverseJoinColumns = @JoinColumn(name = "permission_id"))
    @JsonView(Views.Detailed.class)
    private Set<UserPermission> permissions = new HashSet<>();

    @Override
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Boolean getIsOrgRole() {
        return isOrgRole;
    }

    public Boolean getIsTeamRole() {
        return isTeamRole;
    }

    public Set<UserPermission> getPermissions() {
        return permissions;
    }

    public boolean hasPermission(Permission permission) {
        // Compares enum values by identity. A null set, an empty set or no matching entry all give
        // false.
        return permissions != null && permissions.stream().anyMatch(p -> p.getPermission() == permission);
    }

    @Override
    public String toStringHook() {
        return ", name=" + name;
    }
}
