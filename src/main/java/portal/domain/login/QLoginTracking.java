/*
 * Describes the LoginTracking entity as typed Querydsl paths, so queries can refer to its id,
 * ignored, ipAddress, loginAttemptDate, success and username fields without string names. The
 * static instance serves ordinary queries, and the constructors build further aliases or wrap
 * existing paths.
 */
package portal.domain.login;

import static com.querydsl.core.types.PathMetadataFactory.forVariable;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import java.time.ZonedDateTime;

import portal.domain.QBaseEntity;

/**
 * QLoginTracking is a Querydsl query type for LoginTracking
 */
public class QLoginTracking extends EntityPathBase<LoginTracking> {

    private static final long serialVersionUID = 1554615795L;

    /**
     * Shared default alias; build a second instance with the String constructor when one query
     * needs the entity twice, as in a self-join.
     */
    public static final QLoginTracking loginTracking = new QLoginTracking("loginTracking");

    /**
     * Paths for fields declared on the base entity are reached through this field.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public final BooleanPath ignored = createBoolean("ignored");

    public final StringPath ipAddress = createString("ipAddress");

    public final DateTimePath<ZonedDateTime> loginAttemptDate = createDateTime("loginAttemptDate", ZonedDateTime.class);

    public final BooleanPath success = createBoolean("success");

    public final StringPath username = createString("username");

    public QLoginTracking(String variable) {
        super(LoginTracking.class, forVariable(variable));
    }

    /**
     * Takes the type and metadata from an existing path, so this query type can wrap a path typed
     * as a subtype.
     */
    public QLoginTracking(Path<? extends LoginTracking> path) {
        super(path.getType(), path.getMetadata());
    }

    public QLoginTracking(PathMetadata metadata) {
        super(LoginTracking.class, metadata);
    }

}
