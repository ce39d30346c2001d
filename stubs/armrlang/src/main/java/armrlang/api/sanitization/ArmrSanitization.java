// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.sanitization;

import armrlang.api.*;
import armrlang.api.core.*;
import armrlang.api.http.ArmrHttpIOType;
import java.util.Map;

public class ArmrSanitization extends ArmrRuleBase implements ArmrActionableRule {
  public ArmrSanitization(ArmrString name, Map<String, ? extends ArmrObject> raw) {
    super(ArmrRuleType.SANITIZATION, name, raw, "io*", en(ArmrHttpIOType.class), "uris", LS,
        "undetermined", rec(ArmrUndetermined.class, ArmrUndetermined::new), "ignore", rec(ArmrIgnore.class, ArmrIgnore::new));
  }

  private ArmrUndetermined undetermined() { return m.containsKey("undetermined") ? get("undetermined") : new ArmrUndetermined(Map.of()); }

  public ArmrList getUriPaths() { return list("uris"); }
  public ArmrBoolean areUndeterminedValuesSafe() { return undetermined().isSafe(); }
  public ArmrBoolean isUndeterminedValuesLoggingOn() { return undetermined().shouldLog(); }
  public ArmrBoolean hasIgnore() { return ArmrBoolean.of(m.containsKey("ignore")); }
  public ArmrIgnore getIgnore() { return get("ignore"); }
}
