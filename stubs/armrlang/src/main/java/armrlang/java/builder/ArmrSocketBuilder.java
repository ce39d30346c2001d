// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.socket.*;

public class ArmrSocketBuilder extends ArmrRuleBuilder<ArmrSocketBuilder, ArmrSocket> {
  public ArmrSocketBuilder() { super(ArmrSocket::new); }

  public ArmrSocketBuilder addSocketOperation(ArmrSocketOperation o) { return set("operation", o); }
}
