/*
 * Holds the XXE rule wizard's form state and converts it to and from an ArmrMarshal rule with an
 * external XML entity config. buildRule wraps the default action and a config built from the
 * optional URI paths and two optional numeric limits. populateFromArmrRule reads those values
 * back, keeping only positive limits.
 */
package portal.domain.rule.ruleswizard;

import armrlang.api.marshal.ArmrMarshal;
import armrlang.api.marshal.ExternalXmlEntityConfig;
import armrlang.java.ArmrPrimitives;
import armrlang.java.builder.ArmrExternalXmlEntityConfigBuilder;
import armrlang.java.builder.ArmrMarshalBuilder;

import java.util.List;

public class XxeRulesWizardRequest extends BaseRulesWizardRequest<ArmrMarshal> {

    private List<String> paths;
    /**
     * Null means the limit is not written; zero and negative values are skipped the same way by
     * createExternalXmlEntityConfig.
     */
    private Integer referenceLimit;
    private Integer referenceExpansionLimit;

    public XxeRulesWizardRequest() {
        super(RulesWizardType.XXE);
    }

    @Override
    public ArmrMarshal buildRule(final String modName) {
        ArmrMarshalBuilder builder = new ArmrMarshalBuilder()
                .addRuleName(ArmrPrimitives.newArmrString(this.getName()))
                .addAction(createDefaultArmrAction())
                .addExternalXmlEntityConfig(createExternalXmlEntityConfig());
        return builder.createArmrRule(ArmrPrimitives.newArmrString(modName));
    }

    private ExternalXmlEntityConfig createExternalXmlEntityConfig() {
        ArmrExternalXmlEntityConfigBuilder builder = new ArmrExternalXmlEntityConfigBuilder();

        // Each setting is added only when meaningful: for example, empty paths, referenceLimit 0
        // and referenceExpansionLimit 50 yield a config holding just the expansion limit of 50.
        if (paths != null && paths.size() > 0) {
            builder.setUris(listOfStringsToArmrListOfArmrStrings(paths));
        }

        if (referenceLimit != null && referenceLimit > 0) {
            builder.setReferenceLimit(ArmrPrimitives.newArmrInteger(referenceLimit));
        }

        if (referenceExpansionLimit != null && referenceExpansionLimit > 0) {
            builder.setReferenceExpansionLimit(ArmrPrimitives.newArmrInteger(referenceExpansionLimit));
        }

        return builder.createArmrObject();
    }

    @Override
    protected void populateFromArmrRule(final ArmrMarshal rule) {
        this.paths = armrListToListOfStrings(rule.getExternalXmlEntityConfig().getUris());

        // A non-positive stored limit leaves the field untouched, which is null on a new instance,
        // so it reads back as no limit.
        if (ArmrPrimitives.toJavaBoolean(rule.getExternalXmlEntityConfig().getReferenceLimit().positiveNumber())) {
            this.referenceLimit = ArmrPrimitives.toJavaInt(rule.getExternalXmlEntityConfig().getReferenceLimit());
        }

        if (ArmrPrimitives.toJavaBoolean(rule.getExternalXmlEntityConfig().getReferenceExpansionLimit().positiveNumber())) {
            this.referenceExpansionLimit = ArmrPrimitives.toJavaInt(rule.getExternalXmlEntityConfig().getReferenceExpansionLimit());
        }
    }

    public List<String> getPaths() {
        return paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }

    public Integer getReferenceLimit() {
        return referenceLimit;
    }

    public void setReferenceLimit(Integer referenceLimit) {
        this.referenceLimit = referenceLimit;
    }

    public Integer getReferenceExpansionLimit() {
        return referenceExpansionLimit;
    }

    public void setReferenceExpansionLimit(Integer referenceExpansionLimit) {
        this.referenceExpansionLimit = referenceExpansionLimit;
    }
}
