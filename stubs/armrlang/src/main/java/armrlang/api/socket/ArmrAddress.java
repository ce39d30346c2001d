// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.socket;

import armrlang.api.*;
import java.util.Map;

/** A socket target: an IP address, else a CIDR block (contains '/'), else a host name; with an optional port range. */
public class ArmrAddress extends ArmrRecord {
  public ArmrAddress(Map<String, ? extends ArmrObject> raw) { super(raw, "address*", S, "from_port", I, "to_port", I); }

  private int kind() {
    String a = get("address").toString();
    return a.matches("(\\d{1,3}\\.){3}\\d{1,3}|[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*") ? 0 : a.contains("/") ? 1 : 2;
  }

  private ArmrString when(int k) { return kind() == k ? get("address") : null; }

  public ArmrBoolean hasIpAddress() { return ArmrBoolean.of(kind() == 0); }
  public ArmrBoolean hasCidr() { return ArmrBoolean.of(kind() == 1); }
  public ArmrString getIpAddress() { return when(0); }
  public ArmrString getCidr() { return when(1); }
  public ArmrString getHostname() { return when(2); }
}
