/*
 * Querydsl path type that lets queries refer to ActivityCount's type and count properties. Its
 * static create method builds a constructor projection, so a query can return ActivityCount
 * objects directly from a selected notification type and a count expression, as ReportRepository
 * does when grouping activity by type.
 */
package portal.domain.report;

import com.querydsl.core.types.ConstructorExpression;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.EnumPath;
import com.querydsl.core.types.dsl.NumberPath;

import portal.domain.notification.NotificationType;

/**
 * QActivityCount is a Querydsl query type for ActivityCount
 */
public class QActivityCount extends EntityPathBase<ActivityCount> {

    private static final long serialVersionUID = -876642226L;

    public static ConstructorExpression<ActivityCount> create(Expression<NotificationType> type, Expression<Long> count) {
        // The projection calls a constructor with exactly (NotificationType, primitive long).
        // ActivityCount must declare that signature or the query fails when its results are built.
        return Projections.constructor(ActivityCount.class, new Class<?>[] { NotificationType.class, long.class }, new Expression<?>[] { type, count });
    }

    /**
     * Default shared instance, with "activityCount" as the query alias.
     */
    public static final QActivityCount activityCount = new QActivityCount("activityCount");

    public final NumberPath<Long> count = createNumber("count", Long.class);

    public final EnumPath<NotificationType> type = createEnum("type", NotificationType.class);

    public QActivityCount(String variable) {
        super(ActivityCount.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Wraps an existing path and keeps its runtime type and metadata, so it can serve as a subtype
     * or nested path.
     */
    public QActivityCount(Path<? extends ActivityCount> path) {
        super(path.getType(), path.getMetadata());
    }

    public QActivityCount(PathMetadata metadata) {
        super(ActivityCount.class, metadata);
    }

}
