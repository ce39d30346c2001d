// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.ArmrList;
import armrlang.api.sql.*;

public class ArmrSqlBuilder extends ArmrRuleBuilder<ArmrSqlBuilder, ArmrSql> {
  public ArmrSqlBuilder() { super(ArmrSql::new); }

  public ArmrSqlBuilder addVendor(ArmrSqlVendor v) { return set("vendor", v); }
  public ArmrSqlBuilder addDataInput(ArmrList l) { return set("inputs", l); }
  public ArmrSqlBuilder addInjectionType(ArmrSqlInjectionType t) { return set("injection", t); }
}
