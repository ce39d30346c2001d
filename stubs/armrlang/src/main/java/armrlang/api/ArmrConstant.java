// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api;

public final class ArmrConstant extends Scalar {
  public ArmrConstant(String v) { super(v); }
}
