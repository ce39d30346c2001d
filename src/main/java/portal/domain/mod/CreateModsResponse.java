/*
 * Shapes the result of creating mods for a JSON response under the restricted view. Each created
 * mod is paired with the rule set it carries after saving.
 */
package portal.domain.mod;

import com.fasterxml.jackson.annotation.JsonView;

import java.util.List;
import java.util.Set;

import portal.domain.Views;
import portal.domain.rule.ArmrRuleSummary;

@JsonView(Views.Restricted.class)
public class CreateModsResponse {

    private final List<CreatedMods> mods;

    public CreateModsResponse(List<ArmrMod> createdMods) {
        this.mods = createdMods.stream().map(mod -> new CreatedMods(mod, mod.getRules())).toList();
    }

    public List<CreatedMods> getMods() {
        return mods;
    }

    /**
     * Holds one mod and its rules. The rules are taken from mod.getRules() when the response is
     * constructed.
     */
    @JsonView(Views.Restricted.class)
    class CreatedMods {
        private final ArmrMod mod;
        private final Set<ArmrRuleSummary> rules;

        public CreatedMods(ArmrMod mod, Set<ArmrRuleSummary> rules) {
            this.mod = mod;
            this.rules = rules;
        }

        public ArmrMod getMod() {
            return mod;
        }

        public Set<ArmrRuleSummary> getRules() {
            return rules;
        }
    }
}
