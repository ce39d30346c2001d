// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.core;

import armrlang.api.ArmrBoolean;
import armrlang.api.ArmrFloat;
import armrlang.api.ArmrObject;
import armrlang.api.ArmrRecord;
import armrlang.java.InvalidArmrAppException;

public record ArmrVersion(int major, int minor) implements ArmrObject, Comparable<ArmrVersion> {
  public static final ArmrRecord.Conv CONV = (k, v) -> {
    if (v instanceof ArmrVersion) return v;
    if (!(v instanceof ArmrFloat) || !v.toString().matches("\\d{1,9}\\.\\d{1,9}")) throw new InvalidArmrAppException("'" + k + "' must be major.minor, not " + ArmrRecord.lit(v));
    String[] p = v.toString().split("\\.");
    return new ArmrVersion(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
  };

  public ArmrVersion {
    if (major < 0 || minor < 0) throw new IllegalArgumentException("Invalid version " + major + "." + minor);
  }

  public ArmrBoolean isWithinRange(ArmrVersion min, ArmrVersion max) { return ArmrBoolean.of(compareTo(min) >= 0 && compareTo(max) <= 0); }
  public int compareTo(ArmrVersion o) { return major != o.major ? Integer.compare(major, o.major) : Integer.compare(minor, o.minor); }
  @Override public String toString() { return major + "." + minor; }
}
