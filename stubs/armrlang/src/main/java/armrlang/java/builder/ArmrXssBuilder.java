// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.ArmrConstant;
import armrlang.api.ArmrList;
import armrlang.api.http.ArmrXss;

public class ArmrXssBuilder extends ArmrBuilder<ArmrXssBuilder> {
  public ArmrXssBuilder addPolicyOption(ArmrConstant c) { return set("policy", c); }
  public ArmrXssBuilder addExcludeOption(ArmrList l) { return set("exclude", l); }
  public ArmrXss createArmrObject() { return new ArmrXss(m); }
}
