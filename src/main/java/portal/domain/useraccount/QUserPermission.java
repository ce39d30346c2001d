/*
 * Provides QueryDSL paths for UserPermission entities: an integer id and the Permission held, as
 * an enum path. The static userPermission instance is the default query variable.
 */
package portal.domain.useraccount;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.EnumPath;
import com.querydsl.core.types.dsl.NumberPath;

import portal.domain.QBaseEntity;

public class QUserPermission extends EntityPathBase<UserPermission> {

    private static final long serialVersionUID = -85076498L;

    public static final QUserPermission userPermission = new QUserPermission("userPermission");

    /**
     * Gives access to the paths of fields inherited from the base entity, through QBaseEntity.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    /**
     * Compares against Permission constants, for example
     * userPermission.permission.eq(Permission.USERS_EDIT).
     */
    public final EnumPath<Permission> permission = createEnum("permission", Permission.class);

    public QUserPermission(String variable) {
        super(UserPermission.class, PathMetadataFactory.forVariable(variable));
    }

    public QUserPermission(Path<? extends UserPermission> path) {
        super(path.getType(), path.getMetadata());
    }

    public QUserPermission(PathMetadata metadata) {
        super(UserPermission.class, metadata);
    }

}
