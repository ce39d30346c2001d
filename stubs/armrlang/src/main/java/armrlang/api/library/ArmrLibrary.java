// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.library;

import armrlang.api.*;
import armrlang.api.core.*;
import java.util.Map;

public class ArmrLibrary extends ArmrRuleBase implements ArmrActionableRule {
  public ArmrLibrary(ArmrString name, Map<String, ? extends ArmrObject> raw) { super(ArmrRuleType.LIBRARY, name, raw, "libraries", LS); }

  public ArmrList getLibraryList() { return list("libraries"); }
}
