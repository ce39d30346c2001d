/*
 * Runs Querydsl JPA queries over application activity rows joined to their notifications. It has
 * two queries: a count of activities per notification type, and a paged list of activities. Both
 * apply the same optional filter criteria through one shared helper, which must run before
 * grouping, ordering and paging are added. Date bounds are turned into zoned instants using the
 * server's default time zone.
 */
package portal.domain.report;

import com.querydsl.jpa.impl.JPAQuery;
import com.querydsl.jpa.impl.JPAQueryFactory;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

import portal.domain.notification.QNotification;

/**
 * The Querydsl-based JPA repository for reports.
 */
@Repository
public class ReportRepository {

    /**
     * Injected only if a JPAQueryFactory bean exists; otherwise the field stays null and both
     * public methods call through it.
     */
    @Autowired(required = false)
    private JPAQueryFactory queryFactory;

    private static ZonedDateTime midnightOfDate(LocalDate date) {
        // Start of the given day in the server's zone, used as the inclusive lower bound.
        return ZonedDateTime.of(date, LocalTime.MIDNIGHT, ZoneId.systemDefault());
    }

    private static ZonedDateTime maxOfDate(LocalDate date) {
        // LocalTime.MAX is the last nanosecond of the day, so the bound falls at the end of the
        // given date.
        return ZonedDateTime.of(date, LocalTime.MAX, ZoneId.systemDefault());
    }

    public List<ActivityCount> countActivityEvents(ActivityReportFilter filter) {
        QNotification notification = QNotification.notification;
        QApplicationActivity activity = QApplicationActivity.applicationActivity;

        // Selects one ActivityCount per notification type, built by the constructor projection
        // from the type and the activity row count.
        JPAQuery<ActivityCount> jpaQuery = queryFactory.select(QActivityCount.create(notification.type, activity.count())).from(activity)
                                                       .innerJoin(activity.notification, notification);

        buildActivityWhereFromFilter(filter, jpaQuery, notification, activity);

        // Grouping by type alone means each result pairs a type with the number of matching
        // activities. Types with no matches do not appear.
        jpaQuery.groupBy(notification.type);

        return jpaQuery.fetch();
    }

    /**
     * Takes a raw JPAQuery so one helper serves both the count and the entity query. Each
     * criterion present in the filter adds a where clause combined with AND; an empty filter adds
     * none and matches all rows.
     */
    private void buildActivityWhereFromFilter(ActivityReportFilter filter, JPAQuery jpaQuery, QNotification notification, QApplicationActivity activity) {
        filter.getApplicationId().ifPresent(applicationId -> jpaQuery.where(activity.application.id.eq(applicationId)));
        filter.getUserId().ifPresent(userId -> jpaQuery.where(notification.user.id.eq(userId)));
        filter.getFromDate().ifPresent(fromDate -> jpaQuery.where(notification.creationDate.goe(midnightOfDate(fromDate))));
        // Strictly before the day's last nanosecond, so events on the to-date itself are still
        // included.
        filter.getToDate().ifPresent(toDate -> jpaQuery.where(notification.creationDate.before(maxOfDate(toDate))));
        filter.getSeverities().ifPresent(severities -> jpaQuery.where(notification.severity.in(severities)));
    }

    public Page<ApplicationActivity> generateActivityReport(ActivityReportFilter filter, Pageable pageable) {
        QNotification notification = QNotification.notification;
        QApplicationActivity activity = QApplicationActivity.applicationActivity;

        // Joins with an explicit on clause matching notification ids instead of a path join.
        JPAQuery<ApplicationActivity> jpaQuery = queryFactory.select(activity)
                                                             .from(activity)
                                                             .innerJoin(notification)
                                                             .on(activity.notification.id.eq(notification.id));

        buildActivityWhereFromFilter(filter, jpaQuery, notification, activity);

        // The group keys include the activity id, so each activity stays a single row; grouping
        // collapses duplicates from the join without merging activities.
        jpaQuery.groupBy(activity.id, activity.application.id, activity.notification.id, notification.type, notification.creationDate, notification.user.id);
        // The total is found by fetching every matching row and counting it in memory. It has to
        // run before limit and offset are set, or the total would be capped at one page.
        long totalRecords = jpaQuery.fetch().size();

        jpaQuery.orderBy(notification.creationDate.desc());

        jpaQuery.limit(pageable.getPageSize());
        // Offset is page number times page size; for example page 2 with size 20 skips 40 rows.
        jpaQuery.offset(pageable.getPageNumber() * pageable.getPageSize());

        // Runs the same query a second time, now ordered newest first and limited to the requested
        // page.
        return new PageImpl<>(jpaQuery.fetch(), pageable, totalRecords);
    }
}
