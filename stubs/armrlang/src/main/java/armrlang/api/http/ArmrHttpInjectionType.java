// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.http;

import armrlang.api.ArmrConstant;
import armrlang.api.ArmrObject;
import armrlang.java.ArmrPrimitives;
import java.util.Locale;

public enum ArmrHttpInjectionType implements ArmrObject {
  HEADER, COOKIE;

  public ArmrConstant getName() { return new ArmrConstant(toString()); }
  public static ArmrHttpInjectionType valueOf(ArmrConstant c) { return ArmrPrimitives.enumOf(ArmrHttpInjectionType.class, c); }
  @Override public String toString() { return name().toLowerCase(Locale.ROOT); }
}
