/*
 * Translates the fields of a request-side sanitization form into an ArmrSanitization rule, and
 * reads such a rule back into the same fields. buildRule chains the rule builder through the name,
 * the default action, the REQUEST I/O type, the URI paths, an undetermined-values block and an
 * optional ignore block, then closes the chain with the module name. populateFromArmrRule walks
 * the same settings in reverse, so both directions share the five fields below.
 */
package portal.domain.rule.ruleswizard;

import armrlang.api.ArmrBoolean;
import armrlang.api.http.ArmrHttpIOType;
import armrlang.api.sanitization.ArmrIgnore;
import armrlang.api.sanitization.ArmrSanitization;
import armrlang.api.sanitization.ArmrUndetermined;
import armrlang.java.builder.ArmrIgnoreBuilder;
import armrlang.java.builder.ArmrSanitizationBuilder;
import armrlang.java.builder.ArmrUndeterminedBuilder;

import java.util.Collections;
import java.util.List;

import static armrlang.java.ArmrPrimitives.newArmrString;
import static armrlang.java.ArmrPrimitives.toJavaBoolean;

public class SanitizationRulesWizardRequest extends BaseRulesWizardRequest<ArmrSanitization> {

    private List<String> paths;
    /**
     * SAFE or UNSAFE; when the rule is built, any value other than SAFE, null included, is written
     * as not safe.
     */
    private SanitizationRuleUndetermined undetermined;
    /**
     * Consulted only when undetermined is SAFE; null leaves the rule's logging flag unset.
     */
    private Boolean undeterminedLogging;
    /**
     * When this list and ignoreAttributes are both null or empty, the rule gets no ignore block at
     * all.
     */
    private List<String> ignorePayloads;
    private List<String> ignoreAttributes;

    public SanitizationRulesWizardRequest() {
        super(RulesWizardType.SANITIZATION);
    }

    /**
     * The I/O type is fixed to REQUEST; modName is used only by the final createArmrRule call,
     * which closes the chain.
     */
    @Override
    public ArmrSanitization buildRule(String modName) {
        return new ArmrSanitizationBuilder()
                .addRuleName(newArmrString(getName()))
                .addAction(createDefaultArmrAction())
                .addHttpIOType(ArmrHttpIOType.REQUEST)
                .addUriPaths(listOfStringsToArmrListOfArmrStrings(this.paths))
                .addUndetermined(createSanitizationUndetermined())
                .addIgnore(createSanitizationIgnore())
                .createArmrRule(newArmrString(modName));
    }

    private ArmrUndetermined createSanitizationUndetermined() {
        ArmrUndeterminedBuilder builder = new ArmrUndeterminedBuilder();
        // For example, UNSAFE or null both give isSafe FALSE.
        builder.setIsSafe(this.undetermined == SanitizationRuleUndetermined.SAFE ? ArmrBoolean.TRUE : ArmrBoolean.FALSE);
        // Logging applies only to safe values: UNSAFE with undeterminedLogging true still leaves
        // shouldLog unset, and so does SAFE with null.
        if (this.undetermined == SanitizationRuleUndetermined.SAFE && this.undeterminedLogging != null) {
            builder.setShouldLog(this.undeterminedLogging ? ArmrBoolean.TRUE : ArmrBoolean.FALSE);
        }
        return builder.createArmrObject();
    }

    private ArmrIgnore createSanitizationIgnore() {
        // Null and empty count alike here; if only one list has entries, both lists are still
        // handed to the converter below.
        if ((this.ignorePayloads == null || this.ignorePayloads.size() == 0)
                && (this.ignoreAttributes == null || this.ignoreAttributes.size() == 0)
        ) {
            // This null goes straight into addIgnore in buildRule and stands for no ignore block.
            return null;
        }

        return new ArmrIgnoreBuilder()
                .addPayloads(listOfStringsToArmrListOfArmrStrings(this.ignorePayloads))
                .addAttributes(listOfStringsToArmrListOfArmrStrings(this.ignoreAttributes))
                .createArmrObject();
    }

    @Override
    protected void populateFromArmrRule(ArmrSanitization rule) {
        this.paths = armrListToListOfStrings(rule.getUriPaths());

        // Maps the rule's boolean back onto the enum: true gives SAFE and false gives UNSAFE, so
        // this field is never null after loading.
        this.undetermined = toJavaBoolean(rule.areUndeterminedValuesSafe())
                ? SanitizationRuleUndetermined.SAFE
                : SanitizationRuleUndetermined.UNSAFE;
        // Read even when values are unsafe, so the field can hold true although buildRule would
        // then ignore it.
        this.undeterminedLogging = toJavaBoolean(rule.isUndeterminedValuesLoggingOn());

        if (toJavaBoolean(rule.hasIgnore())) {
            this.ignorePayloads = armrListToListOfStrings(rule.getIgnore().getPayload());
            this.ignoreAttributes = armrListToListOfStrings(rule.getIgnore().getAttribute());
        } else {
            // Collections.emptyList is immutable, so adding to these lists after loading a rule
            // without an ignore block throws UnsupportedOperationException.
            this.ignorePayloads = Collections.emptyList();
            this.ignoreAttributes = Collections.emptyList();
        }
    }

    public List<String> getPaths() {
        return this.paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }

    public SanitizationRuleUndetermined getUndetermined() {
        return this.undetermined;
    }

    public void setUndetermined(SanitizationRuleUndetermined undetermined) {
        this.undetermined = undetermined;
    }

    public Boolean getUndeterminedLogging() {
        return this.undeterminedLogging;
    }

    public void setUndeterminedLogging(Boolean undeterminedLogging) {
        this.undeterminedLogging = undeterminedLogging;
    }

    public List<String> getIgnorePayloads() {
        return this.ignorePayloads;
    }

    public void setIgnorePayloads(List<String> ignorePayloads) {
        this.ignorePayloads = ignorePayloads;
    }

    public List<String> getIgnoreAttributes() {
        return this.ignoreAttributes;
    }

    public void setIgnoreAttributes(List<String> ignoreAttributes) {
        this.ignoreAttributes = ignoreAttributes;
    }

    /**
     * Chooses the isSafe flag written to the undetermined block; only SAFE also lets the logging
     * flag through.
     */
    public enum SanitizationRuleUndetermined {
        SAFE,
        UNSAFE
    }
}
