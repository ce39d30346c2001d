// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.sql;

import armrlang.api.*;
import java.util.Map;

public class ArmrSqlInjectionType extends ArmrRecord {
  public ArmrSqlInjectionType(Map<String, ? extends ArmrObject> raw) { super(raw, "successful", B, "failed", B, "permit_query_provided", B); }

  public ArmrBoolean onSuccessfulAttempt() { return flag("successful"); }
  public ArmrBoolean onFailedAttempt() { return flag("failed"); }
  public ArmrBoolean shouldPermitQueryProvided() { return flag("permit_query_provided"); }
}
