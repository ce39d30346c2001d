/*
 * Typed Querydsl paths for the Webhook entity, used to build type-checked queries over its columns
 * and its application association. Each constructor funnels into the three-argument one, which
 * reads PathInits to decide whether the application path is created or left null.
 */
package portal.domain.webhook;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.ListPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

import portal.domain.QBaseEntity;
import portal.domain.application.QApplication;

/**
 * QWebhook is a Querydsl query type for Webhook
 */
public class QWebhook extends EntityPathBase<Webhook> {

    private static final long serialVersionUID = 287973496L;

    /**
     * DIRECT2 initializes direct association paths and their own direct paths, so the static
     * instance gets a non-null application path one level deep.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    /**
     * Shared default instance whose query alias is "webhook"; create another with a different
     * variable when the entity appears twice in one query.
     */
    public static final QWebhook webhook = new QWebhook("webhook");

    /**
     * Reaches the paths declared on the base entity through _super, since this class extends
     * EntityPathBase rather than QBaseEntity.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    public final portal.domain.application.QApplication application;

    public final StringPath bodyKey = createString("bodyKey");

    public final BooleanPath enabled = createBoolean("enabled");

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public final ListPath<WebhookParam, QWebhookParam> params = this.<WebhookParam, QWebhookParam>createList("params", WebhookParam.class, QWebhookParam.class, PathInits.DIRECT2);

    public final StringPath titleKey = createString("titleKey");

    public final StringPath url = createString("url");

    public QWebhook(String variable) {
        this(Webhook.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QWebhook(Path<? extends Webhook> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QWebhook(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QWebhook(PathMetadata metadata, PathInits inits) {
        this(Webhook.class, metadata, inits);
    }

    public QWebhook(Class<? extends Webhook> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // When inits leave application uninitialized this field stays null, so following
        // webhook.application on such an instance throws a NullPointerException.
        this.application = inits.isInitialized("application") ? new portal.domain.application.QApplication(forProperty("application"), inits.get("application")) : null;
    }

}
