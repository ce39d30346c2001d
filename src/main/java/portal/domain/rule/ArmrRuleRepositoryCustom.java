package portal.domain.rule;

import java.util.List;

public interface ArmrRuleRepositoryCustom {
  List<ArmrRuleSummary> findByFilter(RuleFilter ruleFilters);

  List<ArmrRuleSummary> findAll();
}
