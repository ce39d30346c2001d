/*
 * Typed Querydsl paths for the WebhookParam entity, covering its id, key and value columns and its
 * link back to the owning webhook. Each constructor reaches the three-argument one, which builds
 * the nested webhook path only when PathInits ask for it.
 */
package portal.domain.webhook;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

import portal.domain.QBaseEntity;

/**
 * QWebhookParam is a Querydsl query type for WebhookParam
 */
public class QWebhookParam extends EntityPathBase<WebhookParam> {

    private static final long serialVersionUID = -2054909195L;

    private static final PathInits INITS = PathInits.DIRECT2;

    /**
     * Default instance aliased "webhookParam"; with DIRECT2, both its webhook path and that path's
     * application are built.
     */
    public static final QWebhookParam webhookParam = new QWebhookParam("webhookParam");

    public final QBaseEntity _super = new QBaseEntity(this);

    public final NumberPath<Integer> id = createNumber("id", Integer.class);

    public final StringPath key = createString("key");

    public final StringPath value = createString("value");

    public final QWebhook webhook;

    public QWebhookParam(String variable) {
        this(WebhookParam.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QWebhookParam(Path<? extends WebhookParam> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QWebhookParam(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QWebhookParam(PathMetadata metadata, PathInits inits) {
        this(WebhookParam.class, metadata, inits);
    }

    public QWebhookParam(Class<? extends WebhookParam> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // Passing inits.get("webhook") hands the remaining depth to QWebhook, so the nested object
        // decides in turn whether its application path exists.
        this.webhook = inits.isInitialized("webhook") ? new QWebhook(forProperty("webhook"), inits.get("webhook")) : null;
    }

}
