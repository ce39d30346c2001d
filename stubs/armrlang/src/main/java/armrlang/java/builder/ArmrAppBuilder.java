// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.ArmrString;
import armrlang.api.core.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps name and rules outside the keyed map; each addRules call appends rules.
 */
public class ArmrAppBuilder extends ArmrBuilder<ArmrAppBuilder> {
  private final List<ArmrRule> rules = new ArrayList<>();
  private ArmrString name;

  public ArmrAppBuilder addAppName(ArmrString n) {
    name = n;
    return this;
  }

  public ArmrAppBuilder addRules(ArmrRule... r) {
    rules.addAll(Arrays.asList(r));
    return this;
  }

  public ArmrAppBuilder addRequiredLanguageVersion(ArmrVersion v) { return set("version", v); }
  public ArmrAppBuilder addMetadata(ArmrMetadata md) { return set("metadata", md); }
  public ArmrApp createArmrObject() { return new ArmrApp(name, m, rules); }
}
