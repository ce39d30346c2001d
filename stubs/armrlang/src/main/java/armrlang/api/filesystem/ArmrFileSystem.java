// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.api.filesystem;

import armrlang.api.*;
import armrlang.api.apiprotect.ArmrApiFilterRule;
import armrlang.api.core.*;
import java.util.Map;

public class ArmrFileSystem extends ArmrRuleBase implements ArmrActionableRule, ArmrDataInputsRule, ArmrApiFilterRule {
  public ArmrFileSystem(ArmrString name, Map<String, ? extends ArmrObject> raw) {
    super(ArmrRuleType.FILESYSTEM, name, raw, "operation*", en(ArmrFileSystemOperation.class), "paths", LS,
        "traversal_absolute", B, "traversal_relative", B, "inputs", INPUTS, "api", API);
  }

  public ArmrFileSystemOperation getOperation() { return get("operation"); }
  public ArmrList getPaths() { return list("paths"); }
  public ArmrBoolean onPathTraversalAbsolute() { return flag("traversal_absolute"); }
  public ArmrBoolean onPathTraversalRelative() { return flag("traversal_relative"); }
}
