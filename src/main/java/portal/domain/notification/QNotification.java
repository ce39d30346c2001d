package portal.domain.notification;

import armrlang.api.core.ArmrSeverity;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.EnumPath;
import com.querydsl.core.types.dsl.ListPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

import java.time.ZonedDateTime;

import portal.domain.QBaseEntity;
import portal.domain.useraccount.QUserAccount;

/**
 * QNotification is a Querydsl query type for Notification
 */
public class QNotification extends EntityPathBase<Notification> {

    private static final long serialVersionUID = -463001146L;

    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QNotification notification = new QNotification("notification");

    public final QBaseEntity _super = new QBaseEntity(this);

    public final DateTimePath<ZonedDateTime> creationDate = createDateTime("creationDate", ZonedDateTime.class);

    public final StringPath data = createString("data");

    public final ListPath<Envelope, QEnvelope> envelopes = this.<Envelope, QEnvelope>createList("envelopes", Envelope.class, QEnvelope.class, PathInits.DIRECT2);

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public final NumberPath<Integer> reference = createNumber("reference", Integer.class);

    public final EnumPath<ArmrSeverity> severity = createEnum("severity", ArmrSeverity.class);

    public final EnumPath<NotificationType> type = createEnum("type", NotificationType.class);

    public final QUserAccount user;

    public QNotification(String variable) {
        this(Notification.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QNotification(Path<? extends Notification> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QNotification(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QNotification(PathMetadata metadata, PathInits inits) {
        this(Notification.class, metadata, inits);
    }

    public QNotification(Class<? extends Notification> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        this.user = inits.isInitialized("user") ? new QUserAccount(forProperty("user"), inits.get("user")) : null;
    }

}
