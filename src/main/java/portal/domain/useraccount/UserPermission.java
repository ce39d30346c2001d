/*
 * JPA entity for one permission row, holding an id from its own database sequence and a Permission
 * enum value. Roles reach these rows through the user_role_permission join table. The class
 * exposes only getters, so rows are not built or changed through it.
 */
package portal.domain.useraccount;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import portal.domain.BaseEntity;

@Entity
@Table(name = "user_permission")
public class UserPermission extends BaseEntity<Integer> {

    private static final long serialVersionUID = -6151542398412946718L;

    /**
     * With allocationSize 1, each insert takes exactly one value from the database sequence, which
     * keeps ids in step with rows inserted outside JPA.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "user_permission_seq_gen")
    @SequenceGenerator(name = "user_permission_seq_gen", sequenceName = "user_permission_permission_id_seq",
            allocationSize = 1)
    @Column(name = "permission_id")
    private Integer id;

    /**
     * Stored as the constant's name, so renaming a Permission constant orphans existing rows,
     * while reordering the constants does not.
     */
    @Enumerated(EnumType.STRING)
    private Permission permission;

    public UserPermission() {
    }

    @Override
    public Integer getId() {
        return id;
    }

    public Permission getPermission() {
        return permission;
    }

    @Override
    public String toStringHook() {
        return ", permission=" + permission;
    }
}
