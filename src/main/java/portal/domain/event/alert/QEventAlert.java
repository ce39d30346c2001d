/*
 * Querydsl query type for EventAlert. Each field is a typed path to an entity property, used to
 * build the joins, conditions and orderings in the repository implementation. The static
 * eventAlert instance is the default alias. Every constructor funnels into the last one, which
 * creates the instance path only when the init settings ask for it.
 */
package portal.domain.event.alert;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.EnumPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

public class QEventAlert extends EntityPathBase<EventAlert> {

    private static final long serialVersionUID = -1875631600L;

    /**
     * DIRECT2 initializes the instance path and that path's own direct properties, so expressions
     * such as eventAlert.instance.id work.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QEventAlert eventAlert = new QEventAlert("eventAlert");

    /**
     * Paths to the properties inherited from BaseEntity.
     */
    public final portal.domain.QBaseEntity _super = new portal.domain.QBaseEntity(this);

    public final EnumPath<armrlang.api.core.ArmrActionType> action = createEnum("action", armrlang.api.core.ArmrActionType.class);

    public final DateTimePath<java.time.ZonedDateTime> endDate = createDateTime("endDate", java.time.ZonedDateTime.class);

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public final portal.domain.instance.QInstance instance;

    public final StringPath mod = createString("mod");

    public final NumberPath<Integer> occurrences = createNumber("occurrences", Integer.class);

    public final StringPath rule = createString("rule");

    public final EnumPath<armrlang.api.core.ArmrSeverity> severity = createEnum("severity", armrlang.api.core.ArmrSeverity.class);

    public final DateTimePath<java.time.ZonedDateTime> startDate = createDateTime("startDate", java.time.ZonedDateTime.class);

    public QEventAlert(String variable) {
        this(EventAlert.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    /**
     * Derives the init depth from the given path's metadata, so the instance path is created only
     * as deep as INITS allows.
     */
    public QEventAlert(Path<? extends EventAlert> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QEventAlert(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QEventAlert(PathMetadata metadata, PathInits inits) {
        this(EventAlert.class, metadata, inits);
    }

    public QEventAlert(Class<? extends EventAlert> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // Left null when the inits exclude instance, so callers must not reach instance through
        // such a path.
        this.instance = inits.isInitialized("instance") ? new portal.domain.instance.QInstance(forProperty("instance"), inits.get("instance")) : null;
    }

}
