// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.core;

import armrlang.api.ArmrObject;
import armrlang.api.ArmrRecord;
import java.util.Map;

public class ArmrCvss extends ArmrRecord {
  public ArmrCvss(Map<String, ? extends ArmrObject> raw) { super(raw, "score*", N, "version*", N, "vector*", S); }

  public ArmrObject getScore() { return get("score"); }
  public ArmrObject getVersion() { return get("version"); }
  public ArmrObject getVector() { return get("vector"); }
}
