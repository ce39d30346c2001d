// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.core;

import armrlang.api.ArmrList;

public interface ArmrDataInputsRule extends ArmrRule {
  ArmrList getDataInputs();
}
