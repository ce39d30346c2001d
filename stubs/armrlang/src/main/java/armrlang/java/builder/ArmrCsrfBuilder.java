// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.*;
import armrlang.api.constants.ArmrHttpConstants;
import armrlang.api.http.ArmrCsrf;

/**
 * Both ajax methods write the same key, so whichever is called last wins.
 */
public class ArmrCsrfBuilder extends ArmrBuilder<ArmrCsrfBuilder> {
  public ArmrCsrfBuilder addCsrfAlgorithm(ArmrConstant c) { return set("algorithm", c); }
  public ArmrCsrfBuilder addExcludeOption(ArmrList l) { return set("exclude", l); }
  public ArmrCsrfBuilder addHostsOption(ArmrList l) { return set("hosts", l); }
  public ArmrCsrfBuilder addMethodOption(ArmrList l) { return set("method", l); }
  public ArmrCsrfBuilder addTokenNameOption(ArmrString s) { return set("token_name", s); }
  public ArmrCsrfBuilder addTokenTypeOption(ArmrConstant c) { return set("token_type", c); }
  public ArmrCsrfBuilder withAjaxOption() { return set("ajax", ArmrHttpConstants.VALIDATE_KEY); }
  public ArmrCsrfBuilder withoutAjaxOption() { return set("ajax", new ArmrConstant("ignore")); }
  public ArmrCsrf createArmrObject() { return new ArmrCsrf(m); }
}
