// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.core;

import armrlang.api.ArmrConstant;
import armrlang.api.ArmrObject;
import armrlang.java.ArmrPrimitives;
import java.util.Locale;

public enum ArmrActionType implements ArmrObject {
  PROTECT, DETECT;

  public ArmrConstant getName() { return new ArmrConstant(name().toLowerCase(Locale.ROOT)); }
  public static ArmrActionType fromConstant(ArmrConstant c) { return ArmrPrimitives.enumOf(ArmrActionType.class, c); }
}
