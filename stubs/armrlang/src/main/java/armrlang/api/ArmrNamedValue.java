// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api;

public record ArmrNamedValue(ArmrConstant getName, ArmrObject getArmrObject) implements ArmrObject {
  @Override public String toString() { return ArmrRecord.key(getName.toString()) + ": " + ArmrRecord.lit(getArmrObject); }
}
