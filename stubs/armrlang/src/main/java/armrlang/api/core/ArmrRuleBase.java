// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.core;

import armrlang.api.*;
import armrlang.api.apiprotect.ArmrApiFilter;
import armrlang.java.InvalidArmrAppException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Common part of every rule: metadata first, the rule's own keys, then the action (all but patch). */
public abstract class ArmrRuleBase extends ArmrRecord implements ArmrRule {
  public static final Conv INPUTS = each(en(ArmrInput.class)), API = rec(ArmrApiFilter.class, ArmrApiFilter::new);
  private final ArmrRuleType type;
  private final ArmrString name;

  protected ArmrRuleBase(ArmrRuleType type, ArmrString name, Map<String, ? extends ArmrObject> raw, Object... schema) {
    super(raw, full(type, schema));
    if (name == null) throw new InvalidArmrAppException("A " + type.getName() + " rule needs a name");
    this.type = type;
    this.name = name;
  }

  private static Object[] full(ArmrRuleType type, Object[] schema) {
    List<Object> l = new ArrayList<>(List.of("metadata", ArmrMetadata.CONV));
    l.addAll(List.of(schema));
    if (type != ArmrRuleType.PATCH) l.addAll(List.of("action*", rec(ArmrAction.class, ArmrAction::of)));
    return l.toArray();
  }

  public ArmrString getRuleName() { return name; }
  public ArmrRuleType getRuleType() { return type; }
  public ArmrMetadata getMetadata() { return m.containsKey("metadata") ? get("metadata") : new ArmrMetadata(Map.of()); }
  public ArmrAction getAction() { return get("action"); }
  public ArmrList getDataInputs() { return list("inputs"); }
  public ArmrApiFilter getApiFilter() { return get("api"); }

  @Override public boolean equals(Object o) { return super.equals(o) && ((ArmrRuleBase) o).name.equals(name); }
  @Override public int hashCode() { return super.hashCode(); }
  @Override public String toString() { return block(type.getName() + " " + lit(name), List.of()); }
}
