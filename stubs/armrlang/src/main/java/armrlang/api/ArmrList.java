// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api;

import armrlang.api.core.ArmrObjectIterator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class ArmrList implements ArmrObject {
  public static final ArmrList EMPTY = new ArmrList(List.of());
  private final List<ArmrObject> items;

  public ArmrList(List<? extends ArmrObject> items) { this.items = List.copyOf(items); }

  public List<ArmrObject> items() { return items; }
  public ArmrBoolean isEmpty() { return ArmrBoolean.of(items.isEmpty()); }
  public ArmrInteger size() { return new ArmrInteger(items.size()); }

  public ArmrObjectIterator getObjectIterator() {
    Iterator<ArmrObject> it = items.iterator();
    return new ArmrObjectIterator() {
      public ArmrBoolean hasNext() { return ArmrBoolean.of(it.hasNext()); }
      public ArmrObject next() { return it.next(); }
    };
  }

  @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((ArmrList) o).items.equals(items); }
  @Override public int hashCode() { return items.hashCode(); }

  @Override public String toString() {
    boolean kv = !items.isEmpty() && items.stream().allMatch(i -> i instanceof ArmrNamedValue);
    return items.stream().map(ArmrRecord::lit).collect(Collectors.joining(", ", kv ? "{" : "[", kv ? "}" : "]"));
  }
}
