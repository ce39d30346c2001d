/*
 * Describes the alert setting entity as Querydsl paths, one public field per persisted property,
 * so queries can name properties through typed fields instead of strings.
 */
package portal.domain.event.alert.setting;

import armrlang.api.core.ArmrSeverity;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.EnumPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.SetPath;

import java.time.ZonedDateTime;

/**
 * QEventAlertSetting is a Querydsl query type for EventAlertSetting
 */
public class QEventAlertSetting extends EntityPathBase<EventAlertSetting> {

    private static final long serialVersionUID = -1394508798L;

    /**
     * Shared default instance with the alias eventAlertSetting, for queries that need only one
     * reference to the entity.
     */
    public static final QEventAlertSetting eventAlertSetting = new QEventAlertSetting("eventAlertSetting");

    public final BooleanPath enabled = createBoolean("enabled");

    public final NumberPath<Integer> intervalInMinutes = createNumber("intervalInMinutes", Integer.class);

    public final DateTimePath<ZonedDateTime> lastRun = createDateTime("lastRun", ZonedDateTime.class);

    /**
     * Each path name must equal the entity field name, here methods, or queries built from it will
     * not resolve.
     */
    public final SetPath<EventAlertSettingMethod, EnumPath<EventAlertSettingMethod>> methods = this.<EventAlertSettingMethod, EnumPath<EventAlertSettingMethod>>createSet("methods", EventAlertSettingMethod.class, EnumPath.class, PathInits.DIRECT2);

    public final EnumPath<ArmrSeverity> severity = createEnum("severity", ArmrSeverity.class);

    public final NumberPath<Integer> threshold = createNumber("threshold", Integer.class);

    /**
     * Builds a root path under a custom alias, needed when one query refers to the entity twice.
     */
    public QEventAlertSetting(String variable) {
        super(EventAlertSetting.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Wraps an existing path, reusing its type and metadata.
     */
    public QEventAlertSetting(Path<? extends EventAlertSetting> path) {
        super(path.getType(), path.getMetadata());
    }

    public QEventAlertSetting(PathMetadata metadata) {
        super(EventAlertSetting.class, metadata);
    }

}
