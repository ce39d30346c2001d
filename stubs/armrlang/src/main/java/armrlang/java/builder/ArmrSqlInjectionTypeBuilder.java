// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.sql.ArmrSqlInjectionType;

public class ArmrSqlInjectionTypeBuilder extends ArmrBuilder<ArmrSqlInjectionTypeBuilder> {
  public ArmrSqlInjectionTypeBuilder setSuccessfulAttemptInjections() { return on("successful"); }
  public ArmrSqlInjectionTypeBuilder setFailedAttemptInjections() { return on("failed"); }
  public ArmrSqlInjectionTypeBuilder setPermitQueryProvided() { return on("permit_query_provided"); }
  public ArmrSqlInjectionType createArmrObject() { return new ArmrSqlInjectionType(m); }
}
