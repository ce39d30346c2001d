// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.core;

import armrlang.api.ArmrConstant;
import armrlang.api.ArmrObject;
import armrlang.java.ArmrPrimitives;
import java.util.Locale;

public enum ArmrInput implements ArmrObject {
  HTTP, DATABASE, FILE, NETWORK, ENVIRONMENT, DESERIALIZATION;

  public ArmrConstant getName() { return new ArmrConstant(toString()); }
  public static ArmrInput valueOf(ArmrConstant c) { return ArmrPrimitives.enumOf(ArmrInput.class, c); }
  @Override public String toString() { return name().toLowerCase(Locale.ROOT); }
}
