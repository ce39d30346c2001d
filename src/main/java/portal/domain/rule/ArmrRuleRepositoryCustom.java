/*
 * Declares the QueryDSL-backed rule lookups implemented by ArmrRuleRepositoryImpl.
 */
package portal.domain.rule;

import java.util.List;

public interface ArmrRuleRepositoryCustom {
  List<ArmrRuleSummary> findByFilter(RuleFilter ruleFilter);

  List<ArmrRuleSummary> findAll();
}
