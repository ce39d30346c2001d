// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.ArmrList;
import armrlang.api.sanitization.ArmrIgnore;

public class ArmrIgnoreBuilder extends ArmrBuilder<ArmrIgnoreBuilder> {
  public ArmrIgnoreBuilder addPayloads(ArmrList l) { return set("payloads", l); }
  public ArmrIgnoreBuilder addAttributes(ArmrList l) { return set("attributes", l); }
  public ArmrIgnore createArmrObject() { return new ArmrIgnore(m); }
}
