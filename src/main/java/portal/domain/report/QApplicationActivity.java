/*
 * Querydsl path type for ApplicationActivity, covering its id, its inherited base-entity fields
 * and its application and notification associations. ReportRepository uses the static instance to
 * filter, group and join on these paths. The nested association paths are created only when the
 * PathInits given to the constructor ask for them. All other constructors route through the last
 * one, which builds them.
 */
package portal.domain.report;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;

import portal.domain.QBaseEntity;
import portal.domain.application.QApplication;
import portal.domain.notification.QNotification;

/**
 * QApplicationActivity is a Querydsl query type for ApplicationActivity
 */
public class QApplicationActivity extends EntityPathBase<ApplicationActivity> {

    private static final long serialVersionUID = -1235678451L;

    /**
     * Initializes direct properties two levels deep, so application and notification exist on the
     * default instance. Paths such as activity.application.id therefore resolve without a null
     * check.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QApplicationActivity applicationActivity = new QApplicationActivity("applicationActivity");

    /**
     * Gives access to fields declared on the base entity through this same path.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    public final QApplication application;

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public final QNotification notification;

    public QApplicationActivity(String variable) {
        this(ApplicationActivity.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QApplicationActivity(Path<? extends ApplicationActivity> path) {
        // Derives inits for this path's depth from the default INITS, so nested paths get
        // shallower initialization.
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QApplicationActivity(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QApplicationActivity(PathMetadata metadata, PathInits inits) {
        this(ApplicationActivity.class, metadata, inits);
    }

    public QApplicationActivity(Class<? extends ApplicationActivity> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // Each association path is built only if inits requests it and is left null otherwise, so
        // navigating through it on an instance built with narrower inits throws
        // NullPointerException.
        this.application = inits.isInitialized("application") ? new QApplication(forProperty("application"), inits.get("application")) : null;
        this.notification = inits.isInitialized("notification") ? new QNotification(forProperty("notification"), inits.get("notification")) : null;
    }

}
