/*
 * Converts between wizard form fields and an HTTP response rule that applies an injection type to
 * a list of URI paths. buildRule writes the paths and the injection type into the builder, and
 * populateFromArmrRule reads the same two values back from a parsed rule. The two methods must
 * stay symmetric so that a rule survives a round trip through the form.
 */
package portal.domain.rule.ruleswizard;

import armrlang.api.http.ArmrHttp;
import armrlang.api.http.ArmrHttpIOType;
import armrlang.api.http.ArmrHttpInjectionType;
import armrlang.java.ArmrPrimitives;
import armrlang.java.builder.ArmrHttpBuilder;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.util.List;

public class HeaderInjectionRulesWizardRequest extends BaseRulesWizardRequest<ArmrHttp> {

    private List<String> paths;

    private ArmrHttpInjectionType injectionType;

    public HeaderInjectionRulesWizardRequest() {
        super(RulesWizardType.HEADER_INJECTION);
    }

    @Override
    public ArmrHttp buildRule(final String modName) {
        // The IO type is always RESPONSE. The version, name and default action come from the base
        // class.
        return new ArmrHttpBuilder(this.getVersion())
                .addRuleName(ArmrPrimitives.newArmrString(this.getName()))
                .addAction(this.createDefaultArmrAction())
                .addHttpIOType(ArmrHttpIOType.RESPONSE)
                .addUriPaths(this.listOfStringsToArmrListOfArmrStrings(this.paths))
                .addInjectionType(this.injectionType)
                .createArmrRule(ArmrPrimitives.newArmrString(modName));
    }

    @Override
    protected void populateFromArmrRule(final ArmrHttp rule) {
        this.paths = this.armrListToListOfStrings(rule.getUriValues());
        this.injectionType = rule.getInjectionType();
    }

    public List<String> getPaths() {
        return this.paths;
    }

    public void setPaths(final List<String> paths) {
        this.paths = paths;
    }

    /**
     * Jackson writes this enum as its toString text instead of using its default enum form.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    public ArmrHttpInjectionType getInjectionType() {
        return this.injectionType;
    }

    public void setInjectionType(final ArmrHttpInjectionType injectionType) {
        this.injectionType = injectionType;
    }
}
