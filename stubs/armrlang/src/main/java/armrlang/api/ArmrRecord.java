// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api;

import armrlang.api.core.ArmrMetadata;
import armrlang.java.ArmrPrimitives;
import armrlang.java.InvalidArmrAppException;
import java.util.*;
import java.util.function.Function;

/** An ordered key-value object checked against a schema: pairs of key (suffix * = required, ? = any other key) and Conv. */
public abstract class ArmrRecord implements ArmrObject {
  public interface Conv { ArmrObject apply(String key, ArmrObject v); }

  public static final Conv ANY = (k, v) -> v,
      S = (k, v) -> is(v instanceof ArmrString, k, v, "a string"),
      I = (k, v) -> is(v instanceof ArmrInteger, k, v, "an integer"),
      N = (k, v) -> is(v instanceof ArmrInteger || v instanceof ArmrFloat, k, v, "a number"),
      B = (k, v) -> is(v instanceof ArmrBoolean, k, v, "true or false"),
      C = (k, v) -> new ArmrConstant(is(v instanceof Scalar && !(v instanceof ArmrString), k, v, "a bare word").toString()),
      L = (k, v) -> is(v instanceof ArmrList, k, v, "a list"),
      KV = (k, v) -> { map(k, v); return v; },
      LS = each(S), LC = each(C);
  private static final String BARE = "[A-Za-z_][A-Za-z0-9_.-]*|-?\\d+(\\.\\d+)?";
  protected final Map<String, ArmrObject> m = new LinkedHashMap<>();

  protected ArmrRecord(Map<String, ? extends ArmrObject> raw, Object... schema) {
    Map<String, Conv> sc = new LinkedHashMap<>();
    for (int i = 0; i < schema.length; i += 2) sc.put(((String) schema[i]).replace("*", ""), (Conv) schema[i + 1]);
    Conv any = sc.remove("?");
    for (String k : raw.keySet()) if (any == null && !sc.containsKey(k)) throw new InvalidArmrAppException("Unknown key '" + k + "' in " + what());
    for (String k : any == null ? sc.keySet() : raw.keySet()) {
      Conv c = sc.getOrDefault(k, any);
      ArmrObject v = raw.get(k) == null ? null : c.apply(k, raw.get(k));
      boolean dflt = v == ArmrBoolean.FALSE || v instanceof ArmrList l && l.items().isEmpty() || v instanceof ArmrMetadata d && d.m.isEmpty();
      if (v != null && (c == any || !dflt)) m.put(k, v);
    }
    for (int i = 0; i < schema.length; i += 2) {
      String k = (String) schema[i];
      if (k.endsWith("*") && !m.containsKey(k.replace("*", ""))) throw new InvalidArmrAppException("Missing '" + k.replace("*", "") + "' in " + what());
    }
  }

  private String what() { return getClass().getSimpleName().replaceFirst("^Armr", ""); }

  @SuppressWarnings("unchecked")
  public <T extends ArmrObject> T get(String k) { return (T) m.get(k); }
  public Map<String, ArmrObject> toMap() { return Collections.unmodifiableMap(m); }
  public ArmrList list(String k) { return m.containsKey(k) ? get(k) : ArmrList.EMPTY; }
  public ArmrBoolean flag(String k) { return ArmrBoolean.of(m.get(k) == ArmrBoolean.TRUE); }
  public ArmrInteger num(String k) { return m.containsKey(k) ? get(k) : new ArmrInteger(0); }

  public ArmrList named(String... skip) {
    List<ArmrObject> l = new ArrayList<>();
    m.forEach((k, v) -> { if (!List.of(skip).contains(k)) l.add(new ArmrNamedValue(new ArmrConstant(k), v)); });
    return new ArmrList(l);
  }

  protected String block(String head, List<? extends ArmrObject> children) {
    StringBuilder b = new StringBuilder(head).append(" {");
    m.forEach((k, v) -> b.append("\n  ").append(key(k)).append(": ").append(lit(v)));
    children.forEach(c -> b.append("\n  ").append(c.toString().replace("\n", "\n  ")));
    return b.append("\n}").toString();
  }

  @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((ArmrRecord) o).m.equals(m); }
  @Override public int hashCode() { return m.hashCode(); }
  @Override public String toString() { return m.isEmpty() ? "{}" : named().toString(); }

  public static Conv each(Conv c) {
    return (k, v) -> new ArmrList(((ArmrList) L.apply(k, v)).items().stream().map(i -> c.apply(k, i)).toList());
  }

  public static <T extends Enum<T> & ArmrObject> Conv en(Class<T> c) {
    return (k, v) -> {
      try {
        return c.isInstance(v) ? v : ArmrPrimitives.enumOf(c, C.apply(k, v));
      } catch (IllegalArgumentException e) {
        throw bad(k, v, "one of " + Arrays.stream(c.getEnumConstants()).map(ArmrRecord::lit).toList());
      }
    };
  }

  public static <T extends ArmrObject> Conv rec(Class<T> c, Function<Map<String, ArmrObject>, T> make) {
    return (k, v) -> c.isInstance(v) ? v : make.apply(map(k, v));
  }

  public static Map<String, ArmrObject> map(String k, ArmrObject v) {
    Map<String, ArmrObject> r = new LinkedHashMap<>();
    for (ArmrObject i : ((ArmrList) L.apply(k, v)).items()) {
      if (!(i instanceof ArmrNamedValue nv)) throw bad(k, v, "a list of key: value pairs");
      if (r.put(nv.getName().toString(), nv.getArmrObject()) != null) throw new InvalidArmrAppException("Duplicate key '" + nv.getName() + "' in '" + k + "'");
    }
    return r;
  }

  private static ArmrObject is(boolean ok, String k, ArmrObject v, String want) {
    if (!ok) throw bad(k, v, want);
    return v;
  }

  private static InvalidArmrAppException bad(String k, ArmrObject v, String want) {
    return new InvalidArmrAppException("'" + k + "' must be " + want + ", not " + lit(v));
  }

  public static String lit(ArmrObject o) {
    return o instanceof ArmrString ? quote(o.toString()) : o instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : String.valueOf(o);
  }

  public static String quote(String s) {
    return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + '"';
  }

  public static String key(String k) { return k.matches(BARE) ? k : quote(k); }
}
