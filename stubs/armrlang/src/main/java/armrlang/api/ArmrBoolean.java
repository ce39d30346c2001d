// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api;

public final class ArmrBoolean extends Scalar {
  public static final ArmrBoolean TRUE = new ArmrBoolean("true"), FALSE = new ArmrBoolean("false");

  private ArmrBoolean(String v) { super(v); }

  public static ArmrBoolean of(boolean b) { return b ? TRUE : FALSE; }
}
