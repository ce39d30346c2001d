/*
 * Loads non-deleted mods with a single Querydsl query that also fetches each mod's policy, the
 * policy's team and a count of non-deleted rule summaries. Each row is unpacked so the policy and
 * team are attached to the mod objects and the count is stored in rulesCount. findAll passes a
 * null filter, which returns every non-deleted mod.
 */
package portal.domain.mod;

import com.querydsl.core.Tuple;
import com.querydsl.core.types.ExpressionUtils;
import com.querydsl.core.types.SubQueryExpression;
import com.querydsl.jpa.JPAExpressions;
import com.querydsl.jpa.impl.JPAQuery;
import com.querydsl.jpa.impl.JPAQueryFactory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import portal.domain.policy.Policy;
import portal.domain.policy.QPolicy;
import portal.domain.rule.QArmrRuleSummary;
import portal.domain.team.QTeam;
import portal.domain.team.Team;

public class ArmrModRepositoryImpl implements ArmrModRepositoryCustom {

    /**
     * Not required at startup: if no factory bean exists, the field stays null and findByFilter
     * cannot run.
     */
    @Autowired(required = false)
    private JPAQueryFactory queryFactory;

    private static final QArmrRuleSummary QARMR_RULE_SUMMARY = QArmrRuleSummary.armrRuleSummary;
    private static final QArmrMod QARMR_MOD = QArmrMod.armrMod;
    private static final QPolicy QPOLICY = QPolicy.policy;
    private static final QTeam QTEAM = QTeam.team;

    private static final String RULE_COUNT_QUERY_NAME = "rule_count";

    @Override
    public List<ArmrMod> findAll() {
        return findByFilter(null);
    }

    @Override
    public List<ArmrMod> findByFilter(ArmrModFilter filter) {
        // Correlated subquery that counts, for each mod row, the summaries whose mod id equals
        // that row's id, skipping deleted summaries, so a mod with no live summaries gets 0.
        SubQueryExpression<Long> subQuery = JPAExpressions.select(QARMR_RULE_SUMMARY.count())
                .from(QARMR_RULE_SUMMARY)
                .where(QARMR_RULE_SUMMARY.mod.id.eq(QARMR_MOD.id)
                        .and(QARMR_RULE_SUMMARY.deleted.isFalse()));

        // The inner join drops mods without a matching policy. The left join keeps policies that
        // have no team, leaving column 2 null for them.
        JPAQuery<Tuple> jpaQuery = queryFactory.select(QARMR_MOD, QPOLICY, QTEAM, ExpressionUtils.as(subQuery, RULE_COUNT_QUERY_NAME))
                .from(QARMR_MOD)
                .innerJoin(QPOLICY).on(QARMR_MOD.policy.id.eq(QPOLICY.id))
                .leftJoin(QTEAM).on(QPOLICY.team.id.eq(QTEAM.id))
                .where(QARMR_MOD.deleted.isFalse());

        // Each further where call is combined with AND with the deleted-false condition.
        if (filter != null) {
            buildWhereFilter(jpaQuery, filter);
        }

        List<ArmrMod> mods = new ArrayList<>();
        for (Tuple row : jpaQuery.fetch()) {
            ArmrMod mod = row.get(0, ArmrMod.class);
            Policy policy = row.get(1, Policy.class);
            // The team comes from the joined column, so a policy without a team gets null here.
            policy.setTeam(row.get(2, Team.class));
            mod.setPolicy(policy);
            // The count arrives as a Long and is narrowed to int.
            mod.setRulesCount(row.get(3, Long.class).intValue());

            mods.add(mod);
        }

        return mods;
    }

    private void buildWhereFilter(JPAQuery<?> jpaQuery, ArmrModFilter filter) {
        // Each filter value that is present adds an equality condition, and absent values add
        // nothing.
        filter.getName().ifPresent(name -> jpaQuery.where(QARMR_MOD.name.eq(name)));
        filter.getDescription().ifPresent(description -> jpaQuery.where(QARMR_MOD.description.eq(description)));
        filter.getPolicyId().ifPresent(policyId -> jpaQuery.where(QARMR_MOD.policy.id.eq(policyId)));
        filter.getEnabled().ifPresent(enabled -> {
            if (enabled)
                jpaQuery.where(QARMR_MOD.enabled.isTrue());
            else
                jpaQuery.where(QARMR_MOD.enabled.isFalse());
        });
        filter.getVersion().ifPresent(version -> jpaQuery.where(QARMR_MOD.version.eq(version)));

        // The term matches, ignoring case, as a substring of the name, description or version, so
        // "arm" matches a mod named "ArmrBase". This OR group is still ANDed with the other
        // conditions.
        if (filter.hasSearch()) {
            jpaQuery.where(QARMR_MOD.name.containsIgnoreCase(filter.getSearch())
                    .or(QARMR_MOD.description.containsIgnoreCase(filter.getSearch()))
                    .or(QARMR_MOD.version.containsIgnoreCase(filter.getSearch())));
        }
    }
}
