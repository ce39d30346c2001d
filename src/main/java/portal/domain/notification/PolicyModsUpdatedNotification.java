/*
 * Pairs a Policy with a set of mod ids; the constructor stores both references as given, with no
 * checks.
 */
package portal.domain.notification;

import java.util.Set;

import portal.domain.policy.Policy;

public class PolicyModsUpdatedNotification {

    private final Policy policy;
    private final Set<Integer> modIds;

    public PolicyModsUpdatedNotification(Policy policy, Set<Integer> modIds) {
        this.policy = policy;
        this.modIds = modIds;
    }

    public Policy getPolicy() {
        return policy;
    }

    public Set<Integer> getModIds() {
        return modIds;
    }
}
