/*
 * Carries the SQL-injection rule wizard's form state and converts it to and from an ArmrSql rule.
 * buildRule assembles the rule from the vendor fields, the action and the injection flags, and
 * populateFromArmrRule fills the same fields back from an existing rule. The two attempt flags and
 * permitQueryProvided are combined in createInjectionType, while newHttpResponseCode chooses
 * between the default action and one that replaces the HTTP response.
 */
package portal.domain.rule.ruleswizard;

import armrlang.api.ArmrObject;
import armrlang.api.constants.ArmrGeneralConstants;
import armrlang.api.core.ArmrAction;
import armrlang.api.core.ArmrActionAttribute;
import armrlang.api.core.ArmrActionTarget;
import armrlang.api.core.ArmrActionWithAttribute;
import armrlang.api.sql.ArmrSql;
import armrlang.api.sql.ArmrSqlInjectionType;
import armrlang.java.ArmrPrimitives;
import armrlang.java.builder.ArmrSqlBuilder;
import armrlang.java.builder.ArmrSqlInjectionTypeBuilder;
import armrlang.java.builder.ArmrVendorBuilder;

import java.util.List;

public class SqlRulesWizardRequest extends BaseRulesWizardRequest<ArmrSql> {
    /**
     * Status code written under CODE_KEY into the replacement-response action's config map when
     * newHttpResponseCode is set.
     */
    static final String CUSTOM_HTTP_RESPONSE_CODE = "400";

    private String vendorType;
    private List<String> vendorOptions;
    /**
     * When both attempt flags are false, createInjectionType treats the rule as covering
     * successful attempts only.
     */
    private boolean successfulAttempt;
    private boolean failedAttempt;
    /**
     * Only takes effect in buildRule when successfulAttempt is also true.
     */
    private boolean permitQueryProvided;
    private boolean newHttpResponseCode;

    public SqlRulesWizardRequest() {
        super(RulesWizardType.SQL);
    }

    @Override
    public ArmrSql buildRule(final String modName) {
        // modName is passed to createArmrRule as an Armr string, and vendor options are converted
        // to a list of Armr constants.
        return new ArmrSqlBuilder()
                .addRuleName(ArmrPrimitives.newArmrString(this.getName()))
                .addAction(createArmrAction())
                .addVendor(new ArmrVendorBuilder()
                        .addVendor(ArmrPrimitives.newArmrConstant(vendorType))
                        .addConfiguredOptions(listOfStringsToArmrListOfArmrConstants(vendorOptions))
                        .createArmrObject())
                .addDataInput(createDataInputs())
                .addInjectionType(createInjectionType())
                .createArmrRule(ArmrPrimitives.newArmrString(modName));
    }

    @Override
    protected void populateFromArmrRule(ArmrSql sqlRule) {
        // Mirrors buildRule: vendor type and options, injection flags, the permit flag and the
        // action kind are each restored from the rule.
        vendorType = sqlRule.getVendor().getName().toString();
        vendorOptions = armrListToListOfStrings(sqlRule.getVendor().getOptions());

        resolveInjectionTypes(sqlRule.getSqlInjectionType());
        // Copied as stored even without successful-attempt injections, though buildRule writes it
        // back only alongside successfulAttempt.
        permitQueryProvided = ArmrPrimitives.toJavaBoolean(
                sqlRule.getSqlInjectionType().shouldPermitQueryProvided());

        // Only the action's kind sets this flag; the stored response code is not read back, so a
        // rebuilt rule always uses CUSTOM_HTTP_RESPONSE_CODE.
        newHttpResponseCode = sqlRule.getAction() instanceof ArmrActionWithAttribute;
    }

    private ArmrSqlInjectionType createInjectionType() {
        ArmrSqlInjectionTypeBuilder builder = new ArmrSqlInjectionTypeBuilder();

        // Flag combinations: successful only gives successful injections, plus permit if set;
        // failed only gives failed injections; both gives both; neither falls through to
        // successful injections via the third check.
        if (successfulAttempt && permitQueryProvided) {
            builder.setPermitQueryProvided();
        }

        if (failedAttempt) {
            builder.setFailedAttemptInjections();
        }

        // Also true when neither flag is set, so the built rule always has at least one injection
        // type.
        if (successfulAttempt || !failedAttempt) {
            builder.setSuccessfulAttemptInjections();
        }

        return builder.createArmrObject();
    }

    private void resolveInjectionTypes(ArmrSqlInjectionType sqlInjectionType) {
        // Only ever sets flags to true, never back to false, so it relies on a fresh instance
        // where both start false.
        if (ArmrPrimitives.toJavaBoolean(sqlInjectionType.onFailedAttempt())) {
            failedAttempt = true;
        }
        if (ArmrPrimitives.toJavaBoolean(sqlInjectionType.onSuccessfulAttempt())) {
            successfulAttempt = true;
        }
    }

    private ArmrAction createArmrAction() {
        // Without the flag the default action is used unchanged; with it the default builder
        // targets the HTTP response with a new-response attribute and a one-entry config map
        // holding CODE_KEY mapped to the constant above.
        if (!newHttpResponseCode) {
            return createDefaultArmrAction();
        }
        return createDefaultArmrActionBuilder()
                .addActionTarget(ArmrActionTarget.HTTP_RESPONSE)
                .addActionAttribute(ArmrActionAttribute.NEW_RESPONSE)
                .addTargetConfigMap(ArmrPrimitives.newArmrList(new ArmrObject[]{
                        ArmrPrimitives.newArmrNamedValue(ArmrGeneralConstants.CODE_KEY,
                                ArmrPrimitives.newArmrConstant(CUSTOM_HTTP_RESPONSE_CODE))}))
                .createArmrObject();
    }

    public String getVendorType() {
        return vendorType;
    }

    public void setVendorType(String vendorType) {
        this.vendorType = vendorType;
    }

    public List<String> getVendorOptions() {
        return vendorOptions;
    }

    public void setVendorOptions(List<String> vendorOptions) {
        this.vendorOptions = vendorOptions;
    }

    public boolean isSuccessfulAttempt() {
        return successfulAttempt;
    }

    public void setSuccessfulAttempt(boolean successfulAttempt) {
        this.successfulAttempt = successfulAttempt;
    }

    public boolean isFailedAttempt() {
        return failedAttempt;
    }

    public void setFailedAttempt(boolean failedAttempt) {
        this.failedAttempt = failedAttempt;
    }

    public boolean isPermitQueryProvided() {
        return permitQueryProvided;
    }

    public void setPermitQueryProvided(boolean permitQueryProvided) {
        this.permitQueryProvided = permitQueryProvided;
    }

    public boolean isNewHttpResponseCode() {
        return newHttpResponseCode;
    }

    public void setNewHttpResponseCode(boolean newHttpResponseCode) {
        this.newHttpResponseCode = newHttpResponseCode;
    }
}
