// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.http;

import armrlang.api.*;
import java.util.Map;

public class ArmrCsrf extends ArmrRecord {
  public ArmrCsrf(Map<String, ? extends ArmrObject> raw) {
    super(raw, "algorithm*", C, "exclude", LS, "hosts", LS, "method", LC, "token_name", S, "token_type", C, "ajax", C);
  }

  public ArmrConstant getAlgorithm() { return get("algorithm"); }
  public ArmrList getConfigMap() { return named("algorithm"); }
}
