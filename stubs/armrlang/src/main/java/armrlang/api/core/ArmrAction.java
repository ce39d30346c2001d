// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.core;

import armrlang.api.*;
import java.util.Map;

public class ArmrAction extends ArmrRecord {
  public ArmrAction(Map<String, ? extends ArmrObject> raw) {
    super(raw, "type*", en(ArmrActionType.class), "severity*", en(ArmrSeverity.class), "log", S, "stacktrace", S,
        "target", en(ArmrActionTarget.class), "attribute", en(ArmrActionAttribute.class), "config", KV);
  }

  public static ArmrAction of(Map<String, ? extends ArmrObject> raw) {
    return raw.containsKey("target") || raw.containsKey("attribute") ? new ArmrActionWithAttribute(raw) : new ArmrAction(raw);
  }

  public ArmrActionType getActionType() { return get("type"); }
  public ArmrSeverity getSeverity() { return get("severity"); }
  public ArmrBoolean shouldLog() { return ArmrBoolean.of(m.containsKey("log")); }
  public ArmrString getLogMessage() { return get("log"); }
  public ArmrBoolean hasStacktrace() { return ArmrBoolean.of(m.containsKey("stacktrace")); }
}
