/*
 * Produces a session-fixation HTTP rule whose settings are fixed apart from the name and version:
 * request side, authenticated, no URI paths, and a PROTECT action that targets the HTTP session
 * with the REGENERATE_ID attribute. Reading a rule back stores nothing.
 */
package portal.domain.rule.ruleswizard;

import armrlang.api.ArmrBoolean;
import armrlang.api.ArmrList;
import armrlang.api.core.ArmrAction;
import armrlang.api.core.ArmrActionAttribute;
import armrlang.api.core.ArmrActionTarget;
import armrlang.api.core.ArmrActionType;
import armrlang.api.http.ArmrHttp;
import armrlang.api.http.ArmrHttpIOType;
import armrlang.java.builder.ArmrHttpBuilder;

import static armrlang.java.ArmrPrimitives.newArmrString;

public class SessionFixationRulesWizardRequest extends BaseRulesWizardRequest<ArmrHttp> {

    public SessionFixationRulesWizardRequest() {
        super(RulesWizardType.SESSION_FIXATION);
    }

    @Override
    public ArmrHttp buildRule(String modName) {
        return new ArmrHttpBuilder(this.getVersion())
                .addRuleName(newArmrString(getName()))
                .addAction(createArmrAction())
                .addHttpIOType(ArmrHttpIOType.REQUEST)
                .addDataInputs(createDataInputs())
                .addUriPaths(ArmrList.EMPTY)
                .addAuthenticate(ArmrBoolean.TRUE)
                .createArmrRule(newArmrString(modName));
    }

    private ArmrAction createArmrAction() {
        // The action type is stored on this request itself, so getActionType reports PROTECT after
        // buildRule has run, whatever was set before.
        this.setActionType(ArmrActionType.PROTECT);
        // override the default action attribute.
        return createDefaultArmrActionBuilder()
                .addActionTarget(ArmrActionTarget.HTTP_SESSION)
                .addActionAttribute(ArmrActionAttribute.REGENERATE_ID)
                .createArmrObject();
    }

    @Override
    protected void populateFromArmrRule(ArmrHttp rule) {
        // Nothing to parse: every setting of this rule is fixed.
    }
}
