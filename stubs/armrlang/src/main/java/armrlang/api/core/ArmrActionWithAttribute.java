// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.core;

import armrlang.api.ArmrList;
import armrlang.api.ArmrObject;
import java.util.Map;

public class ArmrActionWithAttribute extends ArmrAction {
  public ArmrActionWithAttribute(Map<String, ? extends ArmrObject> raw) { super(raw); }

  public ArmrActionAttribute getAttribute() { return get("attribute"); }
  public ArmrList getConfigMap() { return list("config"); }
}
