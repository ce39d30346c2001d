// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.apiprotect;

import armrlang.api.*;
import java.util.Map;

public class ArmrApiFilter extends ArmrRecord {
  public ArmrApiFilter(Map<String, ? extends ArmrObject> raw) { super(raw, "patterns", LS); }

  public ArmrBoolean onAllTargets() { return ArmrBoolean.of(!m.containsKey("patterns")); }
  public ArmrList getUrlPatterns() { return list("patterns"); }
}
