// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.*;
import armrlang.api.socket.*;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Addresses are keyed by lower-cased socket type; repeating a type overwrites the earlier one.
 */
public class ArmrSocketOperationBuilder extends ArmrBuilder<ArmrSocketOperationBuilder> {
  public ArmrSocketOperationBuilder addOperationName(ArmrConstant c) { return set("name", c); }
  public ArmrSocketOperationBuilder addNetworkAddress(ArmrSocketType t, ArmrAddress a) { return set(t.name().toLowerCase(Locale.ROOT), a); }

  public ArmrSocketOperationBuilder addNetworkAddress(ArmrSocketType t, ArmrAddress a, ArmrInteger from, ArmrInteger to) {
    Map<String, ArmrObject> x = new LinkedHashMap<>(a.toMap());
    x.put("from_port", from);
    x.put("to_port", to);
    return addNetworkAddress(t, new ArmrAddress(x));
  }

  public ArmrSocketOperation createArmrObject() { return new ArmrSocketOperation(m); }
}
