// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.http;

import armrlang.api.*;
import armrlang.api.http.matchers.ArmrPatternMatcher;
import java.util.Map;

public class ArmrHttpInputValidation extends ArmrRecord {
  public ArmrHttpInputValidation(Map<String, ? extends ArmrObject> raw) {
    super(raw, "type*", en(ArmrHttpValidationType.class), "targets", L, "matchers", L, "regex", S, "omit", LC);
    Conv item = getType() == ArmrHttpValidationType.METHOD ? C : en(ArmrPatternMatcher.class);
    m.computeIfPresent("matchers", (k, v) -> each(item).apply(k, v));
  }

  public ArmrHttpValidationType getType() { return get("type"); }
  public ArmrList getTargets() { return list("targets"); }
  public ArmrList getBuiltInMatchers() { return list("matchers"); }
  public ArmrList getOmitRules() { return list("omit"); }
  public ArmrString getRegexPattern() { return get("regex"); }
}
