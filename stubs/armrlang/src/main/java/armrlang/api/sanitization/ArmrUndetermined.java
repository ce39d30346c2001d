// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.sanitization;

import armrlang.api.*;
import java.util.Map;

public class ArmrUndetermined extends ArmrRecord {
  public ArmrUndetermined(Map<String, ? extends ArmrObject> raw) { super(raw, "safe", B, "log", B); }

  public ArmrBoolean isSafe() { return flag("safe"); }
  public ArmrBoolean shouldLog() { return flag("log"); }
}
