// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.ArmrBoolean;
import armrlang.api.sanitization.ArmrUndetermined;

public class ArmrUndeterminedBuilder extends ArmrBuilder<ArmrUndeterminedBuilder> {
  public ArmrUndeterminedBuilder setIsSafe(ArmrBoolean b) { return set("safe", b); }
  public ArmrUndeterminedBuilder setShouldLog(ArmrBoolean b) { return set("log", b); }
  public ArmrUndetermined createArmrObject() { return new ArmrUndetermined(m); }
}
