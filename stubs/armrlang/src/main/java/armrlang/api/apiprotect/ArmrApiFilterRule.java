// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.apiprotect;

import armrlang.api.core.ArmrRule;

public interface ArmrApiFilterRule extends ArmrRule {
  ArmrApiFilter getApiFilter();
}
