/*
 * Builds one QueryDSL query that reads non-deleted rules of non-deleted mods together with their
 * mod, policy and optional team. It then links those rows into an object graph. findAll is the
 * filter-free case of findByFilter, and buildWhereFilter adds the optional mod and policy
 * conditions.
 */
package portal.domain.rule;

import com.querydsl.core.Tuple;
import com.querydsl.jpa.impl.JPAQuery;
import com.querydsl.jpa.impl.JPAQueryFactory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import portal.domain.mod.ArmrMod;
import portal.domain.mod.QArmrMod;
import portal.domain.policy.Policy;
import portal.domain.policy.QPolicy;
import portal.domain.team.QTeam;
import portal.domain.team.Team;

public class ArmrRuleRepositoryImpl implements ArmrRuleRepositoryCustom {

  /**
   * Not required at injection time; findByFilter dereferences it, so it must be present when a
   * query runs.
   */
  @Autowired(required = false)
  private JPAQueryFactory queryFactory;

  private static final QArmrRuleSummary QARMR_RULE_SUMMARY = QArmrRuleSummary.armrRuleSummary;
  private static final QArmrMod QARMR_MOD = QArmrMod.armrMod;
  private static final QPolicy QPOLICY = QPolicy.policy;
  private static final QTeam QTEAM = QTeam.team;

  @Override
  public List<ArmrRuleSummary> findAll() {
    return findByFilter(null);
  }

  @Override
  public List<ArmrRuleSummary> findByFilter(RuleFilter ruleFilter) {

    // The inner join to policy drops rules whose mod has no matching policy. The left join keeps
    // policies without a team and leaves the team column null.
    JPAQuery<Tuple> jpaQuery =
        queryFactory
            .select(QARMR_RULE_SUMMARY, QARMR_MOD, QPOLICY, QTEAM)
            .from(QARMR_RULE_SUMMARY)
            .innerJoin(QARMR_MOD)
            .on(QARMR_RULE_SUMMARY.mod.id.eq(QARMR_MOD.id))
            .innerJoin(QPOLICY)
            .on(QARMR_MOD.policy.id.eq(QPOLICY.id))
            .leftJoin(QTEAM)
            .on(QPOLICY.team.id.eq(QTEAM.id))
            .where(QARMR_RULE_SUMMARY.deleted.isFalse().and(QARMR_MOD.deleted.isFalse()));

    if (ruleFilter != null) {
      buildWhereFilter(jpaQuery, ruleFilter);
    }

    List<ArmrRuleSummary> rules = new ArrayList<>();
    // Each row's mod, policy and team are attached to the rule so callers can go from rule to mod
    // to policy to team without further lookups. The team may be null because of the left join.
    for (Tuple row : jpaQuery.fetch()) {
      ArmrRuleSummary rule = row.get(0, ArmrRuleSummary.class);
      ArmrMod mod = row.get(1, ArmrMod.class);
      Policy policy = row.get(2, Policy.class);
      Team team = row.get(3, Team.class);
      policy.setTeam(team);
      mod.setPolicy(policy);
      rule.setMod(mod);

      rules.add(rule);
    }

    return rules;
  }

  /**
   * Each where call adds a condition joined by AND to those already on the query, so giving both
   * ids requires both to match.
   */
  private void buildWhereFilter(JPAQuery<Tuple> jpaQuery, RuleFilter ruleFilter) {
    ruleFilter
        .getModId()
        .ifPresent(modId -> jpaQuery.where(QARMR_RULE_SUMMARY.mod.id.eq(modId)));
    ruleFilter
        .getPolicyId()
        .ifPresent(policyId -> jpaQuery.where(QARMR_MOD.policy.id.eq(policyId)));
  }
}
