/*
 * Builds and runs Querydsl queries that narrow instances by the optional criteria of an
 * InstanceFilter. findByFilter joins each instance to its application, team, policy, container and
 * platform. It then lets buildWhereFromFilter add conditions to that one query and keeps only the
 * instance from each row. findInstanceSummaryByFilter reads the instance table alone and projects
 * id and discovery timestamp into InstanceSummary objects. Each where call adds an AND condition,
 * so absent filter fields add nothing.
 */
package portal.domain.instance;

import com.querydsl.core.Tuple;
import com.querydsl.jpa.impl.JPAQuery;
import com.querydsl.jpa.impl.JPAQueryFactory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import portal.domain.application.QApplication;
import portal.domain.container.QContainer;
import portal.domain.platform.QPlatform;
import portal.domain.policy.QPolicy;
import portal.domain.team.QTeam;

public class InstanceRepositoryImpl implements InstanceRepositoryCustom {

    /**
     * Injected only when a JPAQueryFactory bean exists; both query methods call it directly.
     */
    @Autowired(required=false)
    private JPAQueryFactory queryFactory;


    @Override
    public List<Instance> findByFilter(InstanceFilter filter)
    {
        QInstance instance = QInstance.instance;
        QApplication application = QApplication.application;
        QContainer container = QContainer.container;
        QPlatform platform = QPlatform.platform;
        QPolicy policy = QPolicy.policy;
        QTeam team = QTeam.team;

        // Application, team and policy are left-joined, so instances with no application still
        // come back with nulls there. Container and platform are inner-joined, so an instance
        // lacking either is left out.
        JPAQuery<Tuple> jpaQuery = (queryFactory
            .select(instance, application, team, container, platform, policy)
            .from(instance)
            .leftJoin(application).on(instance.application.id.eq(application.id))
            .leftJoin(team).on(application.team.id.eq(team.id))
            .leftJoin(policy).on(application.policy.id.eq(policy.id))
            .innerJoin(container).on(instance.container.id.eq(container.id))
            .innerJoin(platform).on(container.platform.id.eq(platform.id))
        );

        // Adds the conditions in place on jpaQuery, so it has to run before fetch.
        buildWhereFromFilter(filter, jpaQuery, instance, application, platform);

        List<Tuple> tuples = jpaQuery.fetch();
        List<Instance> results = new ArrayList<>(tuples.size());
        for (Tuple tuple : tuples) {
            // Index 0 is the instance; the other five entities are read in the same query but not
            // returned.
            results.add(tuple.get(0, Instance.class));
        }
        return results;
    }

    private void buildWhereFromFilter(InstanceFilter filter, JPAQuery<Tuple> jpaQuery, QInstance instance, QApplication application, QPlatform platform) {
        // With status UNASSIGNED the status widens the application filter instead of narrowing it.
        // Example: ids [4, 7] with UNASSIGNED yields instances of application 4 or 7 plus those
        // with no application.
        if (filter.getApplicationIds().isPresent()) {
            // handle include "unassigned" as a special case
            if (filter.getStatus().isPresent() && filter.getStatus().get().equals(InstanceStatus.UNASSIGNED)) {
                jpaQuery.where(application.id.in(filter.getApplicationIds().get())
                        .or(instance.application.isNull()));
            } else {
                jpaQuery.where(application.id.in(filter.getApplicationIds().get()));
                // Any other status is ANDed with the application filter.
                filter.getStatus().ifPresent(status -> jpaQuery.where(instance.status.eq(status)));
            }
        } else if (filter.getStatus().isPresent()) {
            // UNASSIGNED is tested by a missing application, not by the status column.
            if (filter.getStatus().get().equals(InstanceStatus.UNASSIGNED)) {
                jpaQuery.where(instance.application.isNull());
            } else {
                jpaQuery.where(instance.status.eq(filter.getStatus().get()));
            }
        }
        filter.getAssigned().ifPresent(assigned -> {
            // Tests the left-joined application id, which is null when no application is linked.
            jpaQuery.where(assigned ? application.id.isNotNull() : application.id.isNull());
        });
        filter.getInstanceIds().ifPresent(instanceIds -> {
            jpaQuery.where(instance.id.in(instanceIds));
        });
        filter.getDeleted().ifPresent(deleted -> {
            jpaQuery.where(deleted ? instance.deleted.isTrue() : instance.deleted.isFalse());
        });

        filter.getSearch().ifPresent(search -> {
            // One OR across five fields. Alias, application name, FQDN and IP address match
            // ignoring case, while plugin version needs an exact-case substring.
            jpaQuery.where(
                instance.alias.containsIgnoreCase(search).or(
                instance.pluginVersion.contains(search)).or(
                application.name.containsIgnoreCase(search)).or(
                platform.fqdn.containsIgnoreCase(search)).or(
                platform.ipAddress.containsIgnoreCase(search))
            );
        });
        filter.getTeamIds().ifPresent(teamIds -> {
            jpaQuery.where(instance.application.team.id.in(teamIds));
        });
    }

    @Override
    public List<InstanceSummary> findInstanceSummaryByFilter(InstanceFilter filter) {
        QInstance instance = QInstance.instance;
        // No joins here: every condition goes through instance paths, and the filter's status and
        // search are not applied.
        JPAQuery<InstanceSummary> jpaQuery = (queryFactory
            .select(new QInstanceSummary(instance.id, instance.latestDiscoveryTimestamp))
            .from(instance));

        filter.getAssigned().ifPresent(assigned -> {
            // Assignment is tested on the instance's own application reference rather than on a
            // joined id.
            jpaQuery.where(assigned ? instance.application.isNotNull() : instance.application.isNull());
        });
        filter.getDeleted().ifPresent(deleted -> {
            jpaQuery.where(deleted ? instance.deleted.isTrue() : instance.deleted.isFalse());
        });
        filter.getApplicationIds().ifPresent(applicationIds -> {
            jpaQuery.where(instance.application.id.in(applicationIds));
        });
        filter.getInstanceIds().ifPresent(instanceIds -> {
            jpaQuery.where(instance.id.in(instanceIds));
        });
        filter.getHasDiscoveryTimestamp().ifPresent(hasDiscoveryTimestamp -> {
            jpaQuery.where(hasDiscoveryTimestamp ? instance.latestDiscoveryTimestamp.isNotNull() : instance.latestDiscoveryTimestamp.isNull());
        });
        filter.getTeamIds().ifPresent(teamIds -> {
            jpaQuery.where(instance.application.team.id.in(teamIds));
        });

        return jpaQuery.fetch();
    }

}
