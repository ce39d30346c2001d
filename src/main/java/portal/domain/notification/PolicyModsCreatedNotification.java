/*
 * Pairs a Policy with a list of ArmrModNotification entries; both arguments are kept as given and
 * returned by the getters.
 */
package portal.domain.notification;

import java.util.List;

import portal.domain.policy.Policy;

public class PolicyModsCreatedNotification {

    private final Policy policy;
    private final List<ArmrModNotification> mods;

    public PolicyModsCreatedNotification(Policy policy, List<ArmrModNotification> mods) {
        this.policy = policy;
        this.mods = mods;
    }

    public Policy getPolicy() {
        return policy;
    }

    public List<ArmrModNotification> getMods() {
        return mods;
    }
}
