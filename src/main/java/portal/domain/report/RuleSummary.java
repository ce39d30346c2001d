/*
 * Holds a rule total and per-rule-type counts. add replaces any earlier count for the same type,
 * and the map keeps insertion order.
 */
package portal.domain.report;

import java.util.LinkedHashMap;
import java.util.Map;

import portal.domain.rule.ruleswizard.RulesWizardType;

public class RuleSummary {

  public static final RuleSummary EMPTY = new RuleSummary();

  /**
   * Set on its own and not derived from the map, so it can differ from the sum of the counts.
   */
  private long totalRules = 0;
  private Map<RulesWizardType, Long> ruleTypeCounts = new LinkedHashMap<>();

  public void add(RulesWizardType ruleType, long count) {
    this.ruleTypeCounts.put(ruleType, count);
  }

  public long getTotalRules() {
    return totalRules;
  }

  public void setTotalRules(long totalRules) {
    this.totalRules = totalRules;
  }

  public Map<RulesWizardType, Long> getCounts() {
    return ruleTypeCounts;
  }
}
