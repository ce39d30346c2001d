// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.ArmrList;
import armrlang.api.marshal.*;

public class ArmrMarshalBuilder extends ArmrRuleBuilder<ArmrMarshalBuilder, ArmrMarshal> {
  public ArmrMarshalBuilder() { super(ArmrMarshal::new); }

  public ArmrMarshalBuilder addDeserialTypes(ArmrList l) { return set("deserialize", l); }
  public ArmrMarshalBuilder withProtectOnDos() { return on("dos"); }
  public ArmrMarshalBuilder withProtectOnRce() { return on("rce"); }
  public ArmrMarshalBuilder addExternalXmlEntityConfig(ExternalXmlEntityConfig c) { return set("xxe", c); }
}
