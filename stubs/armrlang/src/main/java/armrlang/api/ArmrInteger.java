// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api;

public final class ArmrInteger extends Scalar {
  public ArmrInteger(int i) { super(Integer.toString(i)); }

  public int intValue() { return Integer.parseInt(v); }
  public ArmrBoolean positiveNumber() { return ArmrBoolean.of(intValue() > 0); }
}
