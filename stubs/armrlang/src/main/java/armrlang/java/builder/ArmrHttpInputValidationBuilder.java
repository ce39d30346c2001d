// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.ArmrList;
import armrlang.api.ArmrString;
import armrlang.api.http.*;

/**
 * Each setter keys one value; a null argument removes that key instead.
 */
public class ArmrHttpInputValidationBuilder extends ArmrBuilder<ArmrHttpInputValidationBuilder> {
  public ArmrHttpInputValidationBuilder addValidationType(ArmrHttpValidationType t) { return set("type", t); }
  public ArmrHttpInputValidationBuilder addTargets(ArmrList l) { return set("targets", l); }
  public ArmrHttpInputValidationBuilder addBuiltInMatchers(ArmrList l) { return set("matchers", l); }
  public ArmrHttpInputValidationBuilder addRegexPattern(ArmrString s) { return set("regex", s); }
  public ArmrHttpInputValidationBuilder addOmitMatchers(ArmrList l) { return set("omit", l); }
  public ArmrHttpInputValidation createArmrObject() { return new ArmrHttpInputValidation(m); }
}
