// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.core;

import armrlang.api.ArmrObject;
import armrlang.api.ArmrString;

public interface ArmrRule extends ArmrObject {
  ArmrString getRuleName();
  ArmrRuleType getRuleType();
  ArmrMetadata getMetadata();
}
