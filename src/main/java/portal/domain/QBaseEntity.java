/*
 * Querydsl path type for the mapped superclass, so queries can refer to an entity through its
 * BaseEntity fields. The raw Class casts are there because Java cannot write a class literal with
 * type arguments.
 */
package portal.domain;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;

/**
 * QBaseEntity is a Querydsl query type for BaseEntity
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class QBaseEntity extends EntityPathBase<BaseEntity<? extends java.io.Serializable>> {

    private static final long serialVersionUID = 1146590531L;

    // Default instance whose alias, baseEntity, becomes the variable name in queries built from
    // it.
    public static final QBaseEntity baseEntity = new QBaseEntity("baseEntity");

    public QBaseEntity(String variable) {
        super((Class) BaseEntity.class, PathMetadataFactory.forVariable(variable));
    }

    // Wraps an existing path, such as a subclass's _super field, and keeps that path's type and
    // metadata.
    public QBaseEntity(Path<? extends BaseEntity> path) {
        super((Class) path.getType(), path.getMetadata());
    }

    public QBaseEntity(PathMetadata metadata) {
        super((Class) BaseEntity.class, metadata);
    }

}
