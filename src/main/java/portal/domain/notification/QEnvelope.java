/*
 * Querydsl path model for the Envelope entity, used to write type-safe predicates and joins over
 * id, lastUpdated, viewed and the notification and subscriber associations. Every constructor ends
 * in the last one. That constructor builds each association path only when the supplied PathInits
 * marks it initialized, so notification or subscriber is null on a path built with narrower inits.
 */
package portal.domain.notification;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;

import java.time.ZonedDateTime;

import portal.domain.QBaseEntity;
import portal.domain.useraccount.QUserAccount;

/**
 * QEnvelope is a Querydsl query type for Envelope
 */
public class QEnvelope extends EntityPathBase<Envelope> {

    /**
     * Needed because EntityPathBase is Serializable.
     */
    private static final long serialVersionUID = -1377872341L;

    /**
     * DIRECT2 initializes association paths two levels deep, so the static envelope instance has
     * non-null notification and subscriber paths.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QEnvelope envelope = new QEnvelope("envelope");

    /**
     * Reaches properties declared on QBaseEntity; the id path below duplicates the inherited one
     * for direct access.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    //inherited
    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public final DateTimePath<ZonedDateTime> lastUpdated = createDateTime("lastUpdated", ZonedDateTime.class);

    public final QNotification notification;

    public final QUserAccount subscriber;

    public final BooleanPath viewed = createBoolean("viewed");

    public QEnvelope(String variable) {
        this(Envelope.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QEnvelope(Path<? extends Envelope> path) {
        // Derives the inits for this path from its metadata and the defaults, so depth-limited
        // initialization carries over to nested uses.
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QEnvelope(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QEnvelope(PathMetadata metadata, PathInits inits) {
        this(Envelope.class, metadata, inits);
    }

    public QEnvelope(Class<? extends Envelope> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        this.notification = inits.isInitialized("notification") ? new QNotification(forProperty("notification"), inits.get("notification")) : null;
        this.subscriber = inits.isInitialized("subscriber") ? new QUserAccount(forProperty("subscriber"), inits.get("subscriber")) : null;
    }

}
