/*
 * Builds a Querydsl query that returns the non-deleted applications matching an ApplicationFilter.
 * The filter can narrow by search text, policy, application ids and team ids. Policy and team are
 * left-joined in the same query, and each result row is put back together as an Application with
 * its policy and team set from the row. All criteria are joined with AND, so each one present
 * narrows the result further.
 */
package portal.domain.application;

import com.querydsl.core.Tuple;
import com.querydsl.jpa.impl.JPAQuery;
import com.querydsl.jpa.impl.JPAQueryFactory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import portal.domain.policy.Policy;
import portal.domain.policy.QPolicy;
import portal.domain.team.QTeam;
import portal.domain.team.Team;

public class ApplicationRepositoryImpl implements ApplicationRepositoryCustom {

    private final QApplication QAPPLICATION = QApplication.application;

    private final QPolicy QPOLICY = QPolicy.policy;

    private final QTeam QTEAM = QTeam.team;

    @Autowired(required = false)
    private JPAQueryFactory queryFactory;

    @Override
    public List<Application> findByFilterAndDeletedFalse(ApplicationFilter filter) {

        // Left joins keep applications that have no policy or team. The deleted = false condition
        // is applied on every call.
        JPAQuery<Tuple> jpaQuery = queryFactory.select(QAPPLICATION, QPOLICY, QTEAM)
                .from(QAPPLICATION)
                .leftJoin(QPOLICY)
                .on(QAPPLICATION.policy.id.eq(QPOLICY.id))
                .leftJoin(QTEAM)
                .on(QAPPLICATION.team.id.eq(QTEAM.id))
                .where(QAPPLICATION.deleted.isFalse());

        // Search text matches a case-insensitive substring of either the name or the description.
        // For example, "pay" matches the name "Payments".
        if (filter.hasSearch()) {
            jpaQuery.where(QAPPLICATION.name.containsIgnoreCase(filter.getSearch())
                    .or(QAPPLICATION.description.containsIgnoreCase(filter.getSearch())));
        }

        filter.getPolicyId().ifPresent(
                policyId -> jpaQuery.where(QAPPLICATION.policy.id.eq(policyId))
        );
        
        if (filter.hasApplicationIds()) {
            jpaQuery.where(QAPPLICATION.id.in(filter.getApplicationIds()));
        }

        // Unlike application ids, a team set is applied whenever it is non-null, so an empty set
        // still becomes an IN condition on team id.
        filter.getTeamIds().ifPresent(
                teamIds -> jpaQuery.where(QAPPLICATION.team.id.in(teamIds))
        );

        List<Application> resultList = new ArrayList<>();
        List<Tuple> fetchResults = jpaQuery.fetch();
        // Each tuple holds the application, policy and team at positions 0, 1 and 2. The policy
        // and team are copied onto the application, and are null when the left join found no
        // match.
        fetchResults.forEach(row -> {
            Application application = row.get(0, Application.class);
            application.setPolicy(row.get(1, Policy.class));
            application.setTeam(row.get(2, Team.class));
            resultList.add(application);
        });
        
        return resultList;
    }
}
