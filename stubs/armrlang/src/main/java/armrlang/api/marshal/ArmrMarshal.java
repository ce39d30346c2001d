// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.marshal;

import armrlang.api.*;
import armrlang.api.core.*;
import java.util.Map;

public class ArmrMarshal extends ArmrRuleBase implements ArmrActionableRule {
  public ArmrMarshal(ArmrString name, Map<String, ? extends ArmrObject> raw) {
    super(ArmrRuleType.MARSHAL, name, raw, "deserialize", LC, "dos", B, "rce", B, "xxe", rec(ExternalXmlEntityConfig.class, ExternalXmlEntityConfig::new));
  }

  public ArmrBoolean onDenialOfService() { return flag("dos"); }
  public ArmrList getArmrDeserializeTypes() { return list("deserialize"); }
  public ExternalXmlEntityConfig getExternalXmlEntityConfig() { return get("xxe"); }
}
