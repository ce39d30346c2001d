// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.ArmrList;
import armrlang.api.http.ArmrHttpIOType;
import armrlang.api.sanitization.*;

public class ArmrSanitizationBuilder extends ArmrRuleBuilder<ArmrSanitizationBuilder, ArmrSanitization> {
  public ArmrSanitizationBuilder() { super(ArmrSanitization::new); }

  public ArmrSanitizationBuilder addHttpIOType(ArmrHttpIOType t) { return set("io", t); }
  public ArmrSanitizationBuilder addUriPaths(ArmrList l) { return set("uris", l); }
  public ArmrSanitizationBuilder addUndetermined(ArmrUndetermined u) { return set("undetermined", u); }
  public ArmrSanitizationBuilder addIgnore(ArmrIgnore i) { return set("ignore", i); }
}
