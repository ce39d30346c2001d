// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.sql;

import armrlang.api.*;
import armrlang.api.core.*;
import java.util.Map;

public class ArmrSql extends ArmrRuleBase implements ArmrActionableRule, ArmrDataInputsRule {
  public ArmrSql(ArmrString name, Map<String, ? extends ArmrObject> raw) {
    super(ArmrRuleType.SQL, name, raw, "vendor*", rec(ArmrSqlVendor.class, ArmrSqlVendor::new), "inputs", INPUTS,
        "injection*", rec(ArmrSqlInjectionType.class, ArmrSqlInjectionType::new));
  }

  public ArmrSqlVendor getVendor() { return get("vendor"); }
  public ArmrSqlInjectionType getSqlInjectionType() { return get("injection"); }
}
