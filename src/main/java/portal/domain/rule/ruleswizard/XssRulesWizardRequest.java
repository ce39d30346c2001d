/*
 * Holds the XSS rule wizard's form state and converts it to and from an ArmrHttp rule that
 * inspects HTTP responses on the given URI paths. buildRule writes the paths, data inputs, default
 * action and an XSS block built from the policy and optional excluded paths. populateFromArmrRule
 * reads the same values back from the rule's XSS config map, falling back to LOOSE and an empty
 * exclusion list when entries are missing.
 */
package portal.domain.rule.ruleswizard;

import armrlang.api.ArmrList;
import armrlang.api.ArmrObject;
import armrlang.api.constants.ArmrHttpConstants;
import armrlang.api.http.ArmrHttp;
import armrlang.api.http.ArmrHttpIOType;
import armrlang.api.http.ArmrXss;
import armrlang.java.ArmrPrimitives;
import armrlang.java.builder.ArmrHttpBuilder;
import armrlang.java.builder.ArmrXssBuilder;

import java.util.Collections;
import java.util.List;

public class XssRulesWizardRequest extends BaseRulesWizardRequest<ArmrHttp> {

    private List<String> paths;
    private XssRulesWizardPolicy xssPolicy;
    private List<String> excludedPaths;

    public XssRulesWizardRequest() {
        super(RulesWizardType.XSS);
    }

    @Override
    public ArmrHttp buildRule(final String modName) {
        // This builder takes the request's version, and the IO type is fixed to RESPONSE.
        return new ArmrHttpBuilder(this.getVersion())
                .addRuleName(ArmrPrimitives.newArmrString(this.getName()))
                .addAction(createDefaultArmrAction())
                .addHttpIOType(ArmrHttpIOType.RESPONSE)
                .addDataInputs(createDataInputs())
                .addUriPaths(listOfStringsToArmrListOfArmrStrings(paths))
                .addXss(createXssConfiguration())
                .createArmrRule(ArmrPrimitives.newArmrString(modName));
    }

    private ArmrXss createXssConfiguration() {
        // Any policy other than LOOSE, including null, is written as STRICT_KEY.
        ArmrXssBuilder builder = new ArmrXssBuilder()
                .addPolicyOption(
                (xssPolicy == XssRulesWizardPolicy.LOOSE) ? ArmrHttpConstants.LOOSE_KEY : ArmrHttpConstants.STRICT_KEY
        );
        // Null or empty exclusions add no exclude option, so the XSS block then carries only the
        // policy.
        if (excludedPaths != null && excludedPaths.size() > 0) {
            builder.addExcludeOption(listOfStringsToArmrListOfArmrStrings(excludedPaths));
        }
        return builder.createArmrObject();
    }

    @Override
    protected void populateFromArmrRule(final ArmrHttp rule) {
        this.paths = armrListToListOfStrings(rule.getUriValues());

        ArmrList options = rule.getXssConfiguration().getConfigMap();
        // A missing policy entry reads back as LOOSE; createXssConfiguration always writes a
        // policy entry, so rules built here never take that branch.
        ArmrObject policyOption = getConfigValueByName(options, ArmrHttpConstants.POLICY_KEY);
        if (policyOption != null) {
            this.xssPolicy = policyOption.equals(ArmrHttpConstants.LOOSE_KEY) ? XssRulesWizardPolicy.LOOSE
                    : XssRulesWizardPolicy.STRICT;
        } else {
            this.xssPolicy = XssRulesWizardPolicy.LOOSE;
        }

        ArmrObject excludeValue = getConfigValueByName(options, ArmrHttpConstants.EXCLUDE_KEY);
        if (excludeValue != null) {
            // The exclude entry must be a list; anything else makes this cast throw
            // ClassCastException.
            ArmrList armrExcludedPaths = (ArmrList) excludeValue;
            this.excludedPaths = armrListToListOfStrings(armrExcludedPaths);
        } else {
            // Empty rather than null, matching a rule written with no exclusions.
            this.excludedPaths = Collections.emptyList();
        }
    }

    public List<String> getPaths() {
        return paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }

    public XssRulesWizardPolicy getXssPolicy() {
        return xssPolicy;
    }

    public void setXssPolicy(XssRulesWizardPolicy xssPolicy) {
        this.xssPolicy = xssPolicy;
    }

    public List<String> getExcludedPaths() {
        return excludedPaths;
    }

    public void setExcludedPaths(List<String> excludedPaths) {
        this.excludedPaths = excludedPaths;
    }

    /**
     * Mapped in createXssConfiguration to LOOSE_KEY for LOOSE and to STRICT_KEY otherwise.
     */
    public enum XssRulesWizardPolicy {
        LOOSE,
        STRICT
    }
}
