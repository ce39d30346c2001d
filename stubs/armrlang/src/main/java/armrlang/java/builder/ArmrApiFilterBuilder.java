// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.ArmrList;
import armrlang.api.apiprotect.ArmrApiFilter;

public class ArmrApiFilterBuilder extends ArmrBuilder<ArmrApiFilterBuilder> {
  public ArmrApiFilterBuilder setUrlPatterns(ArmrList l) { return set("patterns", l); }
  public ArmrApiFilter createArmrObject() { return new ArmrApiFilter(m); }
}
