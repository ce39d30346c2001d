/*
 * Holds an ArmrMod together with a set of ArmrRuleSummary entries, in final fields set by the
 * constructor and returned as stored.
 */
package portal.domain.notification;

import java.util.Set;

import portal.domain.mod.ArmrMod;
import portal.domain.rule.ArmrRuleSummary;

public class ArmrModNotification {

    private final ArmrMod mod;

    private final Set<ArmrRuleSummary> rules;

    public ArmrModNotification(ArmrMod mod, Set<ArmrRuleSummary> rules) {
        this.mod = mod;
        this.rules = rules;
    }

    public ArmrMod getMod() {
        return mod;
    }

    public Set<ArmrRuleSummary> getRules() { return rules; }
}
