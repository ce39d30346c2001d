/*
 * Querydsl query type for the Team entity: each public field is a typed path for one Team
 * property, so queries name team columns and collections with compile-time checks instead of
 * strings. The static team instance is the default root, aliased "team"; the constructors build
 * roots with other aliases or paths nested under another entity.
 */
package portal.domain.team;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.SetPath;
import com.querydsl.core.types.dsl.StringPath;

import java.time.ZonedDateTime;

import portal.domain.QBaseEntity;
import portal.domain.accesskey.AccessKey;
import portal.domain.accesskey.QAccessKey;
import portal.domain.application.Application;
import portal.domain.application.QApplication;
import portal.domain.policy.Policy;
import portal.domain.policy.QPolicy;
import portal.domain.useraccount.QTeamRole;
import portal.domain.useraccount.TeamRole;

public class QTeam extends EntityPathBase<Team> {

    private static final long serialVersionUID = 1292723206L;

    public static final QTeam team = new QTeam("team");

    /**
     * Properties inherited from the base entity are reached through _super, which is built with
     * this path as its parent.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    /**
     * PathInits.DIRECT2 controls which nested paths of each element type are created up front, for
     * this and the other collection paths.
     */
    public final SetPath<AccessKey, QAccessKey> accessKeys = this.<AccessKey, QAccessKey>createSet("accessKeys", AccessKey.class, QAccessKey.class, PathInits.DIRECT2);

    public final SetPath<Application, QApplication> applications = this.<Application, QApplication>createSet("applications", Application.class, QApplication.class, PathInits.DIRECT2);

    public final DateTimePath<ZonedDateTime> creationDate = createDateTime("creationDate", ZonedDateTime.class);

    public final StringPath description = createString("description");

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public final DateTimePath<ZonedDateTime> lastUpdated = createDateTime("lastUpdated", ZonedDateTime.class);

    public final StringPath name = createString("name");

    public final SetPath<Policy, QPolicy> policies = this.<Policy, QPolicy>createSet("policies", Policy.class, QPolicy.class, PathInits.DIRECT2);

    public final SetPath<TeamRole, QTeamRole> teamRoles = this.<TeamRole, QTeamRole>createSet("teamRoles", TeamRole.class, QTeamRole.class, PathInits.DIRECT2);

    public QTeam(String variable) {
        super(Team.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Takes the type from the given path rather than Team.class, so a path typed as a Team subtype
     * keeps that type.
     */
    public QTeam(Path<? extends Team> path) {
        super(path.getType(), path.getMetadata());
    }

    /**
     * Used when this path sits inside another query type, with metadata already naming its parent
     * and property.
     */
    public QTeam(PathMetadata metadata) {
        super(Team.class, metadata);
    }

}
