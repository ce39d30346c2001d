// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.ArmrList;
import armrlang.api.http.ArmrOpenRedirect;

public class ArmrOpenRedirectBuilder extends ArmrBuilder<ArmrOpenRedirectBuilder> {
  public ArmrOpenRedirectBuilder setExcludeSubdomains() { return on("exclude_subdomains"); }
  public ArmrOpenRedirectBuilder addHosts(ArmrList l) { return set("hosts", l); }
  public ArmrOpenRedirect createArmrObject() { return new ArmrOpenRedirect(m); }
}
