// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.http;

import armrlang.api.*;
import java.util.Map;

public class ArmrOpenRedirect extends ArmrRecord {
  public ArmrOpenRedirect(Map<String, ? extends ArmrObject> raw) { super(raw, "hosts", LS, "exclude_subdomains", B); }

  public ArmrList getHosts() { return list("hosts"); }
  public ArmrBoolean shouldExcludeSubdomains() { return flag("exclude_subdomains"); }
}
