// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api;

abstract class Scalar implements ArmrObject {
  final String v;

  Scalar(String v) { this.v = v; }

  @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((Scalar) o).v.equals(v); }
  @Override public int hashCode() { return v.hashCode(); }
  @Override public String toString() { return v; }
}
