// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.http;

import armrlang.api.*;
import java.util.Map;

public class ArmrXss extends ArmrRecord {
  public ArmrXss(Map<String, ? extends ArmrObject> raw) { super(raw, "policy", C, "exclude", LS); }

  public ArmrList getConfigMap() { return named(); }
}
