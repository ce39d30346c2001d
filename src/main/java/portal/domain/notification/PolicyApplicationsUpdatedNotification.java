/*
 * Pairs a Policy with a set of application ids; the constructor stores both arguments as given,
 * and the getters return them unchanged.
 */
package portal.domain.notification;

import java.util.Set;

import portal.domain.policy.Policy;

public class PolicyApplicationsUpdatedNotification {

    private final Policy policy;
    private final Set<Integer> applicationIds;

    public PolicyApplicationsUpdatedNotification(Policy policy, Set<Integer> applicationIds) {
        this.policy = policy;
        this.applicationIds = applicationIds;
    }

    public Policy getPolicy() {
        return policy;
    }

    public Set<Integer> getApplicationIds() {
        return applicationIds;
    }
}
