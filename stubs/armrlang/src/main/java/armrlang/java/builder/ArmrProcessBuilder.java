// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.ArmrList;
import armrlang.api.process.ArmrProcess;

public class ArmrProcessBuilder extends ArmrRuleBuilder<ArmrProcessBuilder, ArmrProcess> {
  public ArmrProcessBuilder() { super(ArmrProcess::new); }

  public ArmrProcessBuilder addProcessList(ArmrList l) { return set("processes", l); }
}
