/*
 * Querydsl metamodel for the Instance entity, in which each field is a typed path for building
 * where clauses and selections. InstanceRepositoryImpl builds its queries through the shared
 * static instance. All constructors funnel into the last one, which creates the application and
 * container sub-paths only when the PathInits allow it. Plain columns are created eagerly through
 * the create helpers of the base class.
 */
package portal.domain.instance;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.EnumPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

import java.time.ZonedDateTime;

import portal.domain.QBaseEntity;
import portal.domain.application.QApplication;
import portal.domain.container.QContainer;
import portal.domain.discovery.DiscoveryEnabled;

public class QInstance extends EntityPathBase<Instance> {

    private static final long serialVersionUID = -1242473850L;

    /**
     * DIRECT2 initializes associations two levels deep, so a path like instance.application.team
     * exists instead of being null.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    /**
     * Default root path whose query variable is named instance.
     */
    public static final QInstance instance = new QInstance("instance");

    /**
     * Path view of the fields inherited from the base entity.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    public final StringPath alias = createString("alias");

    /**
     * Null when the inits do not cover application; see the last constructor.
     */
    public final QApplication application;

    public final StringPath applicationArgs = createString("applicationArgs");

    public final StringPath applicationPath = createString("applicationPath");

    public final StringPath armrMaxVersion = createString("armrMaxVersion");

    public final StringPath armrMinVersion = createString("armrMinVersion");

    public final StringPath armrModels = createString("armrModels");

    public final QContainer container;

    public final BooleanPath deleted = createBoolean("deleted");

    public final EnumPath<DiscoveryEnabled> discoveryEnabled = createEnum("discoveryEnabled", DiscoveryEnabled.class);

    public final EnumPath<InstanceDiscoveryStatus> discoveryStatus = createEnum("discoveryStatus", InstanceDiscoveryStatus.class);

    public final NumberPath<Integer> eventBufferSize = createNumber("eventBufferSize", Integer.class);

    public final EnumPath<InstanceEventWriteStatus> eventWriteStatus = createEnum("eventWriteStatus", InstanceEventWriteStatus.class);

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public final DateTimePath<ZonedDateTime> lastEventWriteDate = createDateTime("lastEventWriteDate", ZonedDateTime.class);

    public final DateTimePath<ZonedDateTime> lastStatusCallDate = createDateTime("lastStatusCallDate", ZonedDateTime.class);

    public final NumberPath<Long> latestDiscoveryTimestamp = createNumber("latestDiscoveryTimestamp", Long.class);

    public final StringPath name = createString("name");

    public final StringPath pluginVersion = createString("pluginVersion");

    public final StringPath productType = createString("productType");

    public final EnumPath<InstanceStatus> status = createEnum("status", InstanceStatus.class);

    public QInstance(String variable) {
        this(Instance.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    /**
     * Builds a path from another Instance path, reusing its type and metadata and deriving inits
     * for that position.
     */
    public QInstance(Path<? extends Instance> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QInstance(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QInstance(PathMetadata metadata, PathInits inits) {
        this(Instance.class, metadata, inits);
    }

    public QInstance(Class<? extends Instance> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // Nested inits come from inits.get, so sub-paths stop where the init settings end.
        this.application = inits.isInitialized("application") ? new QApplication(forProperty("application"), inits.get("application")) : null;
        this.container = inits.isInitialized("container") ? new QContainer(forProperty("container"), inits.get("container")) : null;
    }

}
