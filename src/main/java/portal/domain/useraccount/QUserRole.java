/*
 * Describes the UserRole entity as typed Querydsl paths, so queries can filter and sort on its id,
 * organisation and team role flags, name and permissions set without string property names. Each
 * instance is rooted at a variable or at path metadata, and every field path below is built
 * relative to that root.
 */
package portal.domain.useraccount;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.SetPath;
import com.querydsl.core.types.dsl.StringPath;

import portal.domain.QBaseEntity;

/**
 * QUserRole is a Querydsl query type for UserRole
 */
public class QUserRole extends EntityPathBase<UserRole> {

    private static final long serialVersionUID = 1423430613L;

    /**
     * Shared default root, aliased userRole, for queries that need only one UserRole reference.
     */
    public static final QUserRole userRole = new QUserRole("userRole");

    /**
     * Gives access to the paths declared on the base entity type, bound to this same root.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public final BooleanPath isOrgRole = createBoolean("isOrgRole");

    public final BooleanPath isTeamRole = createBoolean("isTeamRole");

    public final StringPath name = createString("name");

    public final SetPath<UserPermission, QUserPermission> permissions = this.<UserPermission, QUserPermission>createSet("permissions", UserPermission.class, QUserPermission.class, PathInits.DIRECT2);

    public QUserRole(String variable) {
        super(UserRole.class, PathMetadataFactory.forVariable(variable));
    }

    public QUserRole(Path<? extends UserRole> path) {
        super(path.getType(), path.getMetadata());
    }

    public QUserRole(PathMetadata metadata) {
        super(UserRole.class, metadata);
    }

}
