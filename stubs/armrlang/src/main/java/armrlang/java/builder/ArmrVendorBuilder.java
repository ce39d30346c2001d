// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.ArmrConstant;
import armrlang.api.ArmrList;
import armrlang.api.sql.ArmrSqlVendor;

public class ArmrVendorBuilder extends ArmrBuilder<ArmrVendorBuilder> {
  public ArmrVendorBuilder addVendor(ArmrConstant c) { return set("name", c); }
  public ArmrVendorBuilder addConfiguredOptions(ArmrList l) { return set("options", l); }
  public ArmrSqlVendor createArmrObject() { return new ArmrSqlVendor(m); }
}
