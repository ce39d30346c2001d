/*
 * Ties the PATCH wizard type to the base class: buildRule returns null and populateFromArmrRule
 * reads nothing from the rule.
 */
package portal.domain.rule.ruleswizard;

import armrlang.api.patch.ArmrPatch;

public class PatchRulesWizardRequest extends BaseRulesWizardRequest<ArmrPatch> {

    public PatchRulesWizardRequest() {
        super(RulesWizardType.PATCH);
    }

    @Override
    public ArmrPatch buildRule(final String modName) {
        return null;
    }

    @Override
    protected void populateFromArmrRule(final ArmrPatch armrRule) {
    }
    
}
