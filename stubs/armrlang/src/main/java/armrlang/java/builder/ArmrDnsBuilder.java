// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.ArmrString;
import armrlang.api.dns.ArmrDns;

public class ArmrDnsBuilder extends ArmrRuleBuilder<ArmrDnsBuilder, ArmrDns> {
  public ArmrDnsBuilder() { super(ArmrDns::new); }

  public ArmrDnsBuilder addLookupTarget(ArmrString t) { return set("lookup", t); }
}
