// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.http;

import armrlang.api.*;
import armrlang.api.core.*;
import java.util.Map;

public class ArmrHttp extends ArmrRuleBase implements ArmrActionableRule, ArmrDataInputsRule {
  public ArmrHttp(ArmrString name, Map<String, ? extends ArmrObject> raw) {
    super(ArmrRuleType.HTTP, name, raw, "io*", en(ArmrHttpIOType.class), "uris", LS, "inputs", INPUTS, "authenticate", B,
        "injection", en(ArmrHttpInjectionType.class), "csrf", rec(ArmrCsrf.class, ArmrCsrf::new), "xss", rec(ArmrXss.class, ArmrXss::new),
        "redirect", rec(ArmrOpenRedirect.class, ArmrOpenRedirect::new), "validation", rec(ArmrHttpInputValidation.class, ArmrHttpInputValidation::new));
  }

  public ArmrList getUriValues() { return list("uris"); }
  public ArmrBoolean isAuthenticate() { return flag("authenticate"); }
  public ArmrHttpInjectionType getInjectionType() { return get("injection"); }
  public ArmrCsrf getCsrfConfiguration() { return get("csrf"); }
  public ArmrXss getXssConfiguration() { return get("xss"); }
  public ArmrOpenRedirect getOpenRedirectConfiguration() { return get("redirect"); }
  public ArmrHttpInputValidation getInputValidation() { return get("validation"); }
}
