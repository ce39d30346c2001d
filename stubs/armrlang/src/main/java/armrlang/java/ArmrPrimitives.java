// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java;

import armrlang.api.*;
import armrlang.api.core.ArmrVersion;
import java.util.List;
import java.util.Locale;

public final class ArmrPrimitives {
  private ArmrPrimitives() {}

  public static boolean toJavaBoolean(ArmrBoolean b) { return b == ArmrBoolean.TRUE; }
  public static int toJavaInt(ArmrInteger i) { return i == null ? 0 : i.intValue(); }
  public static ArmrString newArmrString(String s) { return new ArmrString(nn(s)); }
  public static ArmrConstant newArmrConstant(String s) { return new ArmrConstant(nn(s)); }
  public static ArmrInteger newArmrInteger(int i) { return new ArmrInteger(i); }
  public static ArmrNamedValue newArmrNamedValue(ArmrConstant name, ArmrObject value) { return new ArmrNamedValue(nn(name), nn(value)); }
  public static ArmrVersion newArmrVersion(int major, int minor) { return new ArmrVersion(major, minor); }

  public static ArmrList newArmrList(ArmrObject... items) {
    for (ArmrObject o : nn(items)) nn(o);
    return new ArmrList(List.of(items));
  }

  /** Enum constant by name, ignoring case and treating '-' and ' ' as '_'; IllegalArgumentException if unknown. */
  public static <E extends Enum<E>> E enumOf(Class<E> type, Object name) {
    String n = String.valueOf(name).trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
    for (E e : type.getEnumConstants()) if (e.name().equals(n)) return e;
    throw new IllegalArgumentException("Unknown " + type.getSimpleName() + " '" + name + "'");
  }

  private static <T> T nn(T t) {
    if (t == null) throw new IllegalArgumentException("ARMR values cannot be null");
    return t;
  }
}
