/*
 * Querydsl path model for the NotificationPeriod entity, exposing the id, periodOrder and
 * timeInSeconds properties as numeric paths for predicates and ordering. It has no entity-valued
 * properties, so its constructors pass only type and metadata and take no PathInits.
 */
package portal.domain.notification;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;

import portal.domain.QBaseEntity;

/**
 * QNotificationPeriod is a Querydsl query type for NotificationPeriod
 */
public class QNotificationPeriod extends EntityPathBase<NotificationPeriod> {

    private static final long serialVersionUID = 318676775L;

    /**
     * Shared default instance whose variable name serves as the query alias.
     */
    public static final QNotificationPeriod notificationPeriod = new QNotificationPeriod("notificationPeriod");

    public final QBaseEntity _super = new QBaseEntity(this);

    //inherited
    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    /**
     * Numeric path, so queries can sort or compare periods by this value.
     */
    public final NumberPath<Integer> periodOrder = createNumber("periodOrder", Integer.class);

    public final NumberPath<Integer> timeInSeconds = createNumber("timeInSeconds", Integer.class);

    public QNotificationPeriod(String variable) {
        super(NotificationPeriod.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Keeps the runtime type of the given path, so subtype paths stay typed.
     */
    public QNotificationPeriod(Path<? extends NotificationPeriod> path) {
        super(path.getType(), path.getMetadata());
    }

    public QNotificationPeriod(PathMetadata metadata) {
        super(NotificationPeriod.class, metadata);
    }

}
