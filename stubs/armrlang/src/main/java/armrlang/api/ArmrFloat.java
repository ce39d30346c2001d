// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api;

public final class ArmrFloat extends Scalar {
  public ArmrFloat(String v) { super(v); }
}
