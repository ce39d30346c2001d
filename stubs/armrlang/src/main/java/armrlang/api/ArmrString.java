// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api;

public final class ArmrString extends Scalar {
  public ArmrString(String v) { super(v); }

  public ArmrInteger length() { return new ArmrInteger(v.length()); }
  public ArmrBoolean contains(CharSequence s) { return ArmrBoolean.of(v.contains(s)); }
}
