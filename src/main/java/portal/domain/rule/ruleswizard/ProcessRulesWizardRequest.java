/*
 * Converts a list of process path strings to and from a process rule. buildRule adds the paths as
 * the process list, along with the base-class default action, data inputs and API filter.
 * populateFromArmrRule reads only the process list back into paths.
 */
package portal.domain.rule.ruleswizard;

import armrlang.api.process.ArmrProcess;
import armrlang.java.ArmrPrimitives;
import armrlang.java.builder.ArmrProcessBuilder;

import java.util.List;

public class ProcessRulesWizardRequest extends BaseRulesWizardRequest<ArmrProcess> {

    private List<String> paths;

    public ProcessRulesWizardRequest() {
        super(RulesWizardType.PROCESS);
    }

    @Override
    public ArmrProcess buildRule(final String modName) {
        // Like the library builder, ArmrProcessBuilder is constructed without a version.
        return new ArmrProcessBuilder()
                .addRuleName(ArmrPrimitives.newArmrString(this.getName()))
                .addAction(this.createDefaultArmrAction())
                .addProcessList(this.listOfStringsToArmrListOfArmrStrings(this.paths))
                .addDataInputs(this.createDataInputs())
                .addApiFilter(this.createArmrApiFilter())
                .createArmrRule(ArmrPrimitives.newArmrString(modName));
    }

    @Override
    protected void populateFromArmrRule(final ArmrProcess processRule) {
        this.paths = this.armrListToListOfStrings(processRule.getProcessList());
    }

    public List<String> getPaths() {
        return this.paths;
    }

    public void setPaths(final List<String> paths) {
        this.paths = paths;
    }
}
