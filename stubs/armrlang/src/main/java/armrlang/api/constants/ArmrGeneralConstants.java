// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.constants;

import armrlang.api.ArmrConstant;

public final class ArmrGeneralConstants {
  public static final ArmrConstant CODE_KEY = new ArmrConstant("code");

  private ArmrGeneralConstants() {}
}
