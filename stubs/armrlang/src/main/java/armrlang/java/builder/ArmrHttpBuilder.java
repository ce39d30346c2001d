// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.ArmrBoolean;
import armrlang.api.ArmrList;
import armrlang.api.core.ArmrVersion;
import armrlang.api.http.*;

public class ArmrHttpBuilder extends ArmrRuleBuilder<ArmrHttpBuilder, ArmrHttp> {
  /** The language version does not change the rule. */
  public ArmrHttpBuilder(ArmrVersion version) { super(ArmrHttp::new); }

  public ArmrHttpBuilder addHttpIOType(ArmrHttpIOType t) { return set("io", t); }
  public ArmrHttpBuilder addUriPaths(ArmrList l) { return set("uris", l); }
  public ArmrHttpBuilder addAuthenticate(ArmrBoolean b) { return set("authenticate", b); }
  public ArmrHttpBuilder addInjectionType(ArmrHttpInjectionType t) { return set("injection", t); }
  public ArmrHttpBuilder addCsrf(ArmrCsrf c) { return set("csrf", c); }
  public ArmrHttpBuilder addXss(ArmrXss x) { return set("xss", x); }
  public ArmrHttpBuilder addOpenRedirect(ArmrOpenRedirect o) { return set("redirect", o); }
  public ArmrHttpBuilder addHttpInputValidation(ArmrHttpInputValidation v) { return set("validation", v); }
}
