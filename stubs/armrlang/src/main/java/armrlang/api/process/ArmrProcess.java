// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.process;

import armrlang.api.*;
import armrlang.api.apiprotect.ArmrApiFilterRule;
import armrlang.api.core.*;
import java.util.Map;

public class ArmrProcess extends ArmrRuleBase implements ArmrActionableRule, ArmrDataInputsRule, ArmrApiFilterRule {
  public ArmrProcess(ArmrString name, Map<String, ? extends ArmrObject> raw) {
    super(ArmrRuleType.PROCESS, name, raw, "processes", LS, "inputs", INPUTS, "api", API);
  }

  public ArmrList getProcessList() { return list("processes"); }
}
