// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.ArmrInteger;
import armrlang.api.ArmrList;
import armrlang.api.marshal.ExternalXmlEntityConfig;

public class ArmrExternalXmlEntityConfigBuilder extends ArmrBuilder<ArmrExternalXmlEntityConfigBuilder> {
  public ArmrExternalXmlEntityConfigBuilder setUris(ArmrList l) { return set("uris", l); }
  public ArmrExternalXmlEntityConfigBuilder setReferenceLimit(ArmrInteger i) { return set("reference_limit", i); }
  public ArmrExternalXmlEntityConfigBuilder setReferenceExpansionLimit(ArmrInteger i) { return set("expansion_limit", i); }
  public ExternalXmlEntityConfig createArmrObject() { return new ExternalXmlEntityConfig(m); }
}
