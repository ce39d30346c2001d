// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.marshal;

import armrlang.api.*;
import java.util.Map;

public class ExternalXmlEntityConfig extends ArmrRecord {
  public ExternalXmlEntityConfig(Map<String, ? extends ArmrObject> raw) { super(raw, "uris", LS, "reference_limit", I, "expansion_limit", I); }

  public ArmrList getUris() { return list("uris"); }
  public ArmrInteger getReferenceLimit() { return num("reference_limit"); }
  public ArmrInteger getReferenceExpansionLimit() { return num("expansion_limit"); }
}
