// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.patch;

import armrlang.api.ArmrObject;
import armrlang.api.ArmrString;
import armrlang.api.core.ArmrRuleBase;
import armrlang.api.core.ArmrRuleType;
import java.util.Map;

public class ArmrPatch extends ArmrRuleBase {
  public ArmrPatch(ArmrString name, Map<String, ? extends ArmrObject> raw) { super(ArmrRuleType.PATCH, name, raw, "?", ANY); }
}
