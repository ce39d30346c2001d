/*
 * Maps the file wizard form, a file-system operation and a list of paths, to an ArmrFileSystem
 * rule and reads such a rule back. The shared action, API filter and data inputs come from the
 * base class helpers.
 */
package portal.domain.rule.ruleswizard;

import armrlang.api.filesystem.ArmrFileSystem;
import armrlang.api.filesystem.ArmrFileSystemOperation;
import armrlang.java.ArmrPrimitives;
import armrlang.java.builder.ArmrFileSystemBuilder;

import java.util.List;

public class FileRulesWizardRequest extends BaseRulesWizardRequest<ArmrFileSystem>
{
  private ArmrFileSystemOperation operation;
  private List<String> paths;
  
  public FileRulesWizardRequest()
  {
    super(RulesWizardType.FILE);
  }
  
  @Override
  public ArmrFileSystem buildRule(String modName)
  {
    return new ArmrFileSystemBuilder()
        .addRuleName(ArmrPrimitives.newArmrString(getName()))
        .addAction(createDefaultArmrAction())
        .addFileOperation(operation)
        .addFilePaths(listOfStringsToArmrListOfArmrStrings(paths))
        .addApiFilter(createArmrApiFilter())
        .addDataInputs(createDataInputs())
        .createArmrRule(ArmrPrimitives.newArmrString(modName));
  }
  
  @Override
  protected void populateFromArmrRule(ArmrFileSystem fileSystemRule)
  {
    operation = fileSystemRule.getOperation();
    paths = armrListToListOfStrings(fileSystemRule.getPaths());
  }
  
  public ArmrFileSystemOperation getOperation() {
    return operation;
  }

  public void setOperation(ArmrFileSystemOperation operation) {
    this.operation = operation;
  }

  public List<String> getPaths() {
    return paths;
  }

  public void setPaths(List<String> paths) {
    this.paths = paths;
  }
}
