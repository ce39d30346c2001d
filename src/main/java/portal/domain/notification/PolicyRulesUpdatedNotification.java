/*
 * Pairs a Policy with a set of rule ids; both values are stored as given and read back through the
 * getters.
 */
package portal.domain.notification;

import java.util.Set;

import portal.domain.policy.Policy;

public class PolicyRulesUpdatedNotification {

    private final Policy policy;
    private final Set<Integer> ruleIds;

    public PolicyRulesUpdatedNotification(Policy policy, Set<Integer> ruleIds) {
        this.policy = policy;
        this.ruleIds = ruleIds;
    }

    public Policy getPolicy() {
        return policy;
    }

    public Set<Integer> getRuleIds() {
        return ruleIds;
    }
}
