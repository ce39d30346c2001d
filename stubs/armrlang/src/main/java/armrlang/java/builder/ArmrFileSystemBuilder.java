// Part of a stand-in for the ARMR rule-language library (armrlang), written from the portal's callers.
package armrlang.java.builder;

import armrlang.api.ArmrList;
import armrlang.api.filesystem.*;

public class ArmrFileSystemBuilder extends ArmrRuleBuilder<ArmrFileSystemBuilder, ArmrFileSystem> {
  public ArmrFileSystemBuilder() { super(ArmrFileSystem::new); }

  public ArmrFileSystemBuilder addFileOperation(ArmrFileSystemOperation o) { return set("operation", o); }
  public ArmrFileSystemBuilder addFilePaths(ArmrList l) { return set("paths", l); }
  public ArmrFileSystemBuilder protectOnAbsolutePaths() { return on("traversal_absolute"); }
  public ArmrFileSystemBuilder protectOnRelativePaths() { return on("traversal_relative"); }
}
