// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.socket;

import armrlang.api.*;
import armrlang.java.InvalidArmrAppException;
import java.util.Locale;
import java.util.Map;

public class ArmrSocketOperation extends ArmrRecord {
  public ArmrSocketOperation(Map<String, ? extends ArmrObject> raw) {
    super(raw, "name*", C, "client", rec(ArmrAddress.class, ArmrAddress::new), "server", rec(ArmrAddress.class, ArmrAddress::new));
    boolean c = m.containsKey("client"), s = m.containsKey("server");
    boolean ok = switch (get("name").toString()) {
      case "connect" -> c;
      case "accept" -> s;
      case "bind" -> c || s;
      default -> false;
    };
    if (!ok) throw new InvalidArmrAppException("Invalid socket operation " + this
        + " (connect needs a client, accept a server, bind a client or server)");
  }

  public ArmrConstant getOperationName() { return get("name"); }
  public ArmrAddress getTargetAddress(ArmrSocketType t) { return get(t.name().toLowerCase(Locale.ROOT)); }
  public ArmrInteger getTargetFromPort(ArmrSocketType t) { return getTargetAddress(t) == null ? new ArmrInteger(0) : getTargetAddress(t).num("from_port"); }
  public ArmrInteger getTargetToPort(ArmrSocketType t) { return getTargetAddress(t) == null ? new ArmrInteger(0) : getTargetAddress(t).num("to_port"); }
  public ArmrBoolean onClientSocket() { return ArmrBoolean.of(m.containsKey("client")); }
  public ArmrBoolean onServerSocket() { return ArmrBoolean.of(m.containsKey("server")); }
}
