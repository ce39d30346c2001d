// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.sql;

import armrlang.api.*;
import java.util.Map;

public class ArmrSqlVendor extends ArmrRecord {
  public ArmrSqlVendor(Map<String, ? extends ArmrObject> raw) { super(raw, "name*", C, "options", LC); }

  public ArmrConstant getName() { return get("name"); }
  public ArmrList getOptions() { return list("options"); }
}
