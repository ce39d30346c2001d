/*
 * Querydsl path model for the NotificationSeverity entity, exposing its id, its NotificationType
 * and its ArmrSeverity as paths for predicates. Both enum properties are EnumPath, so queries
 * compare them against enum constants. There are no association paths, so no PathInits are needed.
 */
package portal.domain.notification;

import armrlang.api.core.ArmrSeverity;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.EnumPath;
import com.querydsl.core.types.dsl.NumberPath;

import portal.domain.QBaseEntity;

/**
 * QNotificationSeverity is a Querydsl query type for NotificationSeverity
 */
public class QNotificationSeverity extends EntityPathBase<NotificationSeverity> {

    private static final long serialVersionUID = -1944880413L;

    /**
     * Default instance aliased as notificationSeverity for use in queries.
     */
    public static final QNotificationSeverity notificationSeverity = new QNotificationSeverity("notificationSeverity");

    public final QBaseEntity _super = new QBaseEntity(this);

    //inherited
    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    /**
     * Lets a query filter severity rows by a NotificationType constant, for example an eq
     * comparison with EVENT_ALERT.
     */
    public final EnumPath<NotificationType> notificationType = createEnum("notificationType", NotificationType.class);

    public final EnumPath<ArmrSeverity> severity = createEnum("severity", ArmrSeverity.class);

    public QNotificationSeverity(String variable) {
        super(NotificationSeverity.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Reuses the type and metadata of an existing path, for example when used as an alias.
     */
    public QNotificationSeverity(Path<? extends NotificationSeverity> path) {
        super(path.getType(), path.getMetadata());
    }

    public QNotificationSeverity(PathMetadata metadata) {
        super(NotificationSeverity.class, metadata);
    }

}
