/*
 * Querydsl path type for AccessKey, with one typed path per persistent field for building queries.
 * Every constructor ends in the last one, which decides from the given PathInits whether the
 * nested team path is created. The static instance uses DIRECT2 inits.
 */
package portal.domain.accesskey;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

import java.time.ZonedDateTime;

import portal.domain.QBaseEntity;
import portal.domain.team.QTeam;

/**
 * QAccessKey is a Querydsl query type for AccessKey
 */
public class QAccessKey extends EntityPathBase<AccessKey> {

    private static final long serialVersionUID = -1625539462L;

    /**
     * DIRECT2 initializes associations two levels deep, so accessKey.team and the team's own
     * direct associations are created.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QAccessKey accessKey = new QAccessKey("accessKey");

    /**
     * Exposes the fields inherited from BaseEntity; it wraps this path, so it renders with the
     * same alias.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    public final DateTimePath<ZonedDateTime> creationDate = createDateTime("creationDate", ZonedDateTime.class);

    public final StringPath description = createString("description");

    public final BooleanPath enabled = createBoolean("enabled");

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public final StringPath keyId = createString("keyId");

    public final DateTimePath<ZonedDateTime> lastUpdated = createDateTime("lastUpdated", ZonedDateTime.class);

    /**
     * Queries can select and filter on the secret column, even though JSON ignores the field.
     */
    public final StringPath secretKey = createString("secretKey");

    /**
     * Null when the inits leave out team, and dereferencing it then throws a NullPointerException.
     */
    public final QTeam team;

    public QAccessKey(String variable) {
        this(AccessKey.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QAccessKey(Path<? extends AccessKey> path) {
        // getFor narrows the inits to this path's depth, so nested paths do not initialize without
        // end.
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QAccessKey(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QAccessKey(PathMetadata metadata, PathInits inits) {
        this(AccessKey.class, metadata, inits);
    }

    public QAccessKey(Class<? extends AccessKey> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // Built on forProperty("team"), so the team's paths render as accessKey.team.x in queries.
        this.team = inits.isInitialized("team") ? new QTeam(forProperty("team")) : null;
    }

}
