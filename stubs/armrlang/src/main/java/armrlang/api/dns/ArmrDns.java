// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.dns;

import armrlang.api.*;
import armrlang.api.apiprotect.ArmrApiFilterRule;
import armrlang.api.constants.ArmrSocketConstants;
import armrlang.api.core.*;
import java.util.Map;

public class ArmrDns extends ArmrRuleBase implements ArmrActionableRule, ArmrDataInputsRule, ArmrApiFilterRule {
  public ArmrDns(ArmrString name, Map<String, ? extends ArmrObject> raw) { super(ArmrRuleType.DNS, name, raw, "lookup*", S, "inputs", INPUTS, "api", API); }

  public ArmrBoolean onAllTargets() { return ArmrBoolean.of(ArmrSocketConstants.IPV4_WILDCARD.equals(get("lookup"))); }
  public ArmrString getLookupTarget() { return get("lookup"); }
}
