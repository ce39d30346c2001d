package portal.domain.policy;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.ListPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.SetPath;
import com.querydsl.core.types.dsl.StringPath;

import java.time.ZonedDateTime;

import portal.domain.QBaseEntity;
import portal.domain.application.Application;
import portal.domain.application.QApplication;
import portal.domain.file.QFile;
import portal.domain.mod.ArmrMod;
import portal.domain.mod.QArmrMod;
import portal.domain.team.QTeam;

/**
 * QPolicy is a Querydsl query type for Policy
 */
public class QPolicy extends EntityPathBase<Policy> {

    private static final long serialVersionUID = -483496410L;

    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QPolicy policy = new QPolicy("policy");

    public final QBaseEntity _super = new QBaseEntity(this);

    public final SetPath<Application, QApplication> applications = this.<Application, QApplication>createSet("applications", Application.class, QApplication.class, PathInits.DIRECT2);

    public final DateTimePath<ZonedDateTime> creationDate = createDateTime("creationDate", ZonedDateTime.class);

    public final StringPath description = createString("description");

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public final DateTimePath<ZonedDateTime> lastUpdated = createDateTime("lastUpdated", ZonedDateTime.class);

    public final ListPath<ArmrMod, QArmrMod> mods = this.<ArmrMod, QArmrMod>createList("mods", ArmrMod.class, QArmrMod.class, PathInits.DIRECT2);

    public final StringPath name = createString("name");

    public final QFile rulesFile;

    public final QTeam team;

    public QPolicy(String variable) {
        this(Policy.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QPolicy(Path<? extends Policy> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QPolicy(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QPolicy(PathMetadata metadata, PathInits inits) {
        this(Policy.class, metadata, inits);
    }

    public QPolicy(Class<? extends Policy> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        this.rulesFile = inits.isInitialized("rulesFile") ? new QFile(forProperty("rulesFile")) : null;
        this.team = inits.isInitialized("team") ? new QTeam(forProperty("team")) : null;
    }

}
