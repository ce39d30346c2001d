// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.sanitization;

import armrlang.api.*;
import java.util.Map;

public class ArmrIgnore extends ArmrRecord {
  public ArmrIgnore(Map<String, ? extends ArmrObject> raw) { super(raw, "payloads", LS, "attributes", LS); }

  public ArmrList getPayload() { return list("payloads"); }
  public ArmrList getAttribute() { return list("attributes"); }
}
