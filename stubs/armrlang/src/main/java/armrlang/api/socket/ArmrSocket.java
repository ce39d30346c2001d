// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.socket;

import armrlang.api.*;
import armrlang.api.apiprotect.ArmrApiFilterRule;
import armrlang.api.core.*;
import java.util.Map;

public class ArmrSocket extends ArmrRuleBase implements ArmrActionableRule, ArmrDataInputsRule, ArmrApiFilterRule {
  public ArmrSocket(ArmrString name, Map<String, ? extends ArmrObject> raw) {
    super(ArmrRuleType.SOCKET, name, raw, "operation*", rec(ArmrSocketOperation.class, ArmrSocketOperation::new), "inputs", INPUTS, "api", API);
  }

  public ArmrSocketOperation getSocketOperation() { return get("operation"); }
}
