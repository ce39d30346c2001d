// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.ArmrList;
import armrlang.api.ArmrObject;
import armrlang.api.ArmrString;
import armrlang.api.apiprotect.ArmrApiFilter;
import armrlang.api.core.ArmrAction;
import armrlang.api.core.ArmrRule;
import java.util.Map;
import java.util.function.BiFunction;

public abstract class ArmrRuleBuilder<B extends ArmrRuleBuilder<B, R>, R extends ArmrRule> extends ArmrBuilder<B> {
  private final BiFunction<ArmrString, Map<String, ArmrObject>, R> make;
  private ArmrString name;

  protected ArmrRuleBuilder(BiFunction<ArmrString, Map<String, ArmrObject>, R> make) { this.make = make; }

  public B addRuleName(ArmrString n) {
    name = n;
    return self();
  }

  public B addAction(ArmrAction a) { return set("action", a); }
  public B addDataInputs(ArmrList l) { return set("inputs", l); }
  public B addApiFilter(ArmrApiFilter f) { return set("api", f); }

  /** The mod name is not part of a rule. */
  public R createArmrRule(ArmrString modName) { return make.apply(name, m); }
}
