// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.constants;

import armrlang.api.ArmrConstant;
import armrlang.api.ArmrString;

public final class ArmrSocketConstants {
  public static final ArmrConstant BIND_KEY = new ArmrConstant("bind"), CONNECT_KEY = new ArmrConstant("connect"), ACCEPT_KEY = new ArmrConstant("accept");
  public static final ArmrString IPV4_WILDCARD = new ArmrString("0.0.0.0");

  private ArmrSocketConstants() {}
}
