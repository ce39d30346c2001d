// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.ArmrString;
import armrlang.api.socket.ArmrAddress;

public class ArmrAddressBuilder extends ArmrBuilder<ArmrAddressBuilder> {
  public ArmrAddressBuilder addAddress(ArmrString a) { return set("address", a); }
  public ArmrAddress createArmrObject() { return new ArmrAddress(m); }
}
