/*
 * Implements the filtered alert queries with Querydsl. Both methods build the same query: alerts
 * left-joined to their instance, that instance's application and the application's team, then
 * narrowed by buildWhereFilter. The joins are what let the team filter reach team ids.
 * findPageByFilter counts first and returns an empty page without a second query when nothing
 * matches. Otherwise it adds ordering and the page window before fetching, and returns only the
 * alert from each row.
 */
package portal.domain.event.alert;

import armrlang.api.core.ArmrSeverity;

import com.querydsl.core.Tuple;
import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.dsl.CaseBuilder;
import com.querydsl.core.types.dsl.NumberExpression;
import com.querydsl.jpa.impl.JPAQuery;
import com.querydsl.jpa.impl.JPAQueryFactory;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

import portal.domain.application.QApplication;
import portal.domain.instance.QInstance;
import portal.domain.team.QTeam;

public class EventAlertRepositoryImpl implements EventAlertRepositoryCustom {
    private static final QEventAlert QEVENTALERT = QEventAlert.eventAlert;
    /**
     * Join aliases used by both queries; the team condition in buildWhereFilter refers to team.
     */
    final QInstance instance = QInstance.instance;
    final QApplication application = QApplication.application;
    final QTeam team = QTeam.team;

    @Autowired(required = false)
    private JPAQueryFactory queryFactory;

    /**
     * Newest-ending alerts first. Used when no sort is requested or the requested property is not
     * one buildSort knows.
     */
    private static final OrderSpecifier<ZonedDateTime> DEFAULT_SORT = QEVENTALERT.endDate.desc();

    @Override
    public Page<EventAlert> findPageByFilter(final EventAlertFilter filter, final Pageable pageable) {
        JPAQuery<Tuple> jpaQuery = queryFactory.select(QEVENTALERT, instance, application, team).from(QEVENTALERT)
                .leftJoin(instance).on(instance.id.eq(QEVENTALERT.instance.id))
                .leftJoin(application).on(instance.application.id.eq(application.id))
                .leftJoin(team).on(application.team.id.eq(team.id));
        buildWhereFilter(jpaQuery, filter);

        // Counted before sort, limit and offset are added, so the total covers every match and not
        // just this page.
        long totalRecords = jpaQuery.fetchCount();
        if (totalRecords == 0) {
            return new PageImpl<>(Collections.emptyList(), pageable, 0);
        }
        buildSort(jpaQuery, pageable);
        jpaQuery.limit(pageable.getPageSize());
        // Offset is page number times page size; for example, page 2 with size 20 skips 40 rows.
        jpaQuery.offset(pageable.getPageNumber() * pageable.getPageSize());

        List<Tuple> tuples = jpaQuery.fetch();
        List<EventAlert> results = new ArrayList<>(tuples.size());
        for (Tuple tuple : tuples) {
            // Index 0 is the alert; the instance, application and team columns are selected for
            // the joins and dropped here.
            results.add(tuple.get(0, EventAlert.class));
        }
        return new PageImpl<>(results, pageable, totalRecords);
    }

    @Override
    public long count(final EventAlertFilter filter) {
        JPAQuery<Tuple> jpaQuery = queryFactory.select(QEVENTALERT, instance, application, team).from(QEVENTALERT)
                .leftJoin(instance).on(instance.id.eq(QEVENTALERT.instance.id))
                .leftJoin(application).on(instance.application.id.eq(application.id))
                .leftJoin(team).on(application.team.id.eq(team.id));

        buildWhereFilter(jpaQuery, filter);
        return jpaQuery.fetchCount();
    }

    /**
     * Adds one where clause per present criterion, and Querydsl ANDs repeated where calls
     * together. Search matches anywhere in the action name, severity name, mod or rule, ignoring
     * case.
     */
    private void buildWhereFilter(final JPAQuery<Tuple> jpaQuery, EventAlertFilter filter) {
        filter.getSearch().ifPresent(search -> jpaQuery.where(
                QEVENTALERT.action.stringValue().containsIgnoreCase(search)
                        .or(QEVENTALERT.severity.stringValue().containsIgnoreCase(search))
                        .or(QEVENTALERT.mod.containsIgnoreCase(search))
                        .or(QEVENTALERT.rule.containsIgnoreCase(search))
        ));

        // Keeps alerts whose window overlaps the requested range: the alert must end after
        // fromDateTime and start before toDateTime. Both comparisons are strict, so an alert
        // ending exactly at fromDateTime is excluded.
        filter.getFromDateTime().ifPresent(fromDateTime -> jpaQuery.where(QEVENTALERT.endDate.after(fromDateTime)));
        filter.getToDateTime().ifPresent(toDateTime -> jpaQuery.where(QEVENTALERT.startDate.before(toDateTime)));

        // Rows whose instance has no application or team carry a null team id and drop out once
        // this applies.
        filter.getTeamIds().ifPresent(teamIds -> jpaQuery.where(team.id.in(teamIds)));

    }

    /**
     * Only the first sort order is applied, and any further orders in the request are ignored. An
     * unknown property falls back to the default order.
     */
    private void buildSort(JPAQuery<Tuple> jpaQuery, Pageable pageable) {
        if (pageable.getSort().isUnsorted()){
            jpaQuery.orderBy(DEFAULT_SORT);
        }
       Iterator<Sort.Order> iterator = pageable.getSort().iterator();
        if (iterator.hasNext()) {
            Sort.Order order = iterator.next();
            switch (order.getProperty()) {
                case "mod" -> jpaQuery.orderBy(order.isAscending() ? QEVENTALERT.mod.asc() : QEVENTALERT.mod.desc());
                case "rule" -> jpaQuery.orderBy(order.isAscending() ? QEVENTALERT.rule.asc() : QEVENTALERT.rule.desc());
                case "action" -> jpaQuery.orderBy(order.isAscending() ? QEVENTALERT.action.asc() : QEVENTALERT.action.desc());
                case "occurrences" -> jpaQuery.orderBy(order.isAscending() ? QEVENTALERT.occurrences.asc() : QEVENTALERT.occurrences.desc());
                case "endDate" -> jpaQuery.orderBy(order.isAscending() ? QEVENTALERT.endDate.asc() : QEVENTALERT.endDate.desc());
                // A null or unlisted severity ranks 0, below UNKNOWN, so it sorts first ascending
                // and last descending.
                case "severity" ->{
                    // rank severities by level instead of by name
                    NumberExpression<Integer> severityRank = new CaseBuilder()
                            .when(QEVENTALERT.severity.eq(ArmrSeverity.UNKNOWN)).then(1)
                            .when(QEVENTALERT.severity.eq(ArmrSeverity.LOW)).then(2)
                            .when(QEVENTALERT.severity.eq(ArmrSeverity.MEDIUM)).then(3)
                            .when(QEVENTALERT.severity.eq(ArmrSeverity.HIGH)).then(4)
                            .when(QEVENTALERT.severity.eq(ArmrSeverity.VERY_HIGH)).then(5)
                            .otherwise(0);
                    jpaQuery.orderBy(order.isAscending() ? severityRank.asc() : severityRank.desc());
                }
               default -> jpaQuery.orderBy(DEFAULT_SORT);
            }
        }
    }
}
