// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.*;
import armrlang.api.core.*;

/**
 * Each add call keys one setting; createArmrObject passes the collected map to ArmrAction.of.
 */
public class ArmrActionBuilder extends ArmrBuilder<ArmrActionBuilder> {
  public ArmrActionBuilder addActionType(ArmrActionType t) { return set("type", t); }
  public ArmrActionBuilder addSeverity(ArmrSeverity s) { return set("severity", s); }
  public ArmrActionBuilder addLogMessage(ArmrString s) { return set("log", s); }
  public ArmrActionBuilder addStacktrace(ArmrString s) { return set("stacktrace", s); }
  public ArmrActionBuilder addActionTarget(ArmrActionTarget t) { return set("target", t); }
  public ArmrActionBuilder addActionAttribute(ArmrActionAttribute a) { return set("attribute", a); }
  public ArmrActionBuilder addTargetConfigMap(ArmrList l) { return set("config", l); }
  public ArmrAction createArmrObject() { return ArmrAction.of(m); }
}
