// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.core;

import armrlang.api.*;
import armrlang.java.InvalidArmrAppException;
import java.util.*;

public class ArmrApp extends ArmrRecord {
  private final ArmrString name;
  private final List<ArmrRule> rules;

  public ArmrApp(ArmrString name, Map<String, ? extends ArmrObject> raw, List<? extends ArmrRule> rules) {
    super(raw, "version*", ArmrVersion.CONV, "metadata", ArmrMetadata.CONV);
    if (name == null) throw new InvalidArmrAppException("An app needs a name");
    Set<String> seen = new HashSet<>();
    for (ArmrRule r : rules) {
      if (r == null || !seen.add(r.getRuleName().toString())) throw new InvalidArmrAppException(r == null ? "Missing rule" : "Duplicate rule name '" + r.getRuleName() + "'");
    }
    this.name = name;
    this.rules = List.copyOf(rules);
  }

  public ArmrApp(ArmrString name, List<ArmrObject> items) {
    this(name, map("app", new ArmrList(items.stream().filter(o -> !(o instanceof ArmrRule)).toList())),
        items.stream().filter(o -> o instanceof ArmrRule).map(o -> (ArmrRule) o).toList());
  }

  public ArmrString getAppName() { return name; }
  public ArmrVersion getRequiredVersion() { return get("version"); }
  public ArmrMetadata getMetadata() { return m.containsKey("metadata") ? get("metadata") : new ArmrMetadata(Map.of()); }

  public ArmrRuleIterator getRuleIterator() {
    Iterator<ArmrRule> it = rules.iterator();
    return new ArmrRuleIterator() {
      public ArmrBoolean hasNext() { return ArmrBoolean.of(it.hasNext()); }
      public ArmrRule next() { return it.next(); }
    };
  }

  @Override public boolean equals(Object o) { return super.equals(o) && ((ArmrApp) o).name.equals(name) && ((ArmrApp) o).rules.equals(rules); }
  @Override public int hashCode() { return Objects.hash(m, name, rules); }
  @Override public String toString() { return block("app " + lit(name), rules); }
}
