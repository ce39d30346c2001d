/*
 * Holds one ArmrRuleSummary with a mod id in final fields set by the constructor; modId is an
 * Integer, so it may be null.
 */
package portal.domain.notification;

import portal.domain.rule.ArmrRuleSummary;

public class ArmrRuleNotification {

    private final ArmrRuleSummary rule;
    private final Integer modId;

    public ArmrRuleNotification(ArmrRuleSummary rule, Integer modId) {
        this.rule = rule;
        this.modId = modId;
    }

    public ArmrRuleSummary getRule() {
        return rule;
    }

    public Integer getModId() { return modId; }
}
