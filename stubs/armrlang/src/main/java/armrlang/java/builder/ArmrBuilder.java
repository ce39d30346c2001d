// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.ArmrBoolean;
import armrlang.api.ArmrObject;
import java.util.LinkedHashMap;
import java.util.Map;

/** Collects the key-value pairs of an ARMR object; a null value means "not set". */
public abstract class ArmrBuilder<B extends ArmrBuilder<B>> {
  protected final Map<String, ArmrObject> m = new LinkedHashMap<>();

  @SuppressWarnings("unchecked")
  protected B self() { return (B) this; }

  protected B set(String key, ArmrObject value) {
    if (value == null) m.remove(key);
    else m.put(key, value);
    return self();
  }

  protected B on(String key) { return set(key, ArmrBoolean.TRUE); }
}
