/*
 * Converts between a list of library path strings and a library rule. buildRule puts the paths
 * into the rule's library list alongside the default action, and populateFromArmrRule reads that
 * list back into paths.
 */
package portal.domain.rule.ruleswizard;

import armrlang.api.library.ArmrLibrary;
import armrlang.java.ArmrPrimitives;
import armrlang.java.builder.ArmrLibraryBuilder;

import java.util.List;

public class LibraryRulesWizardRequest extends BaseRulesWizardRequest<ArmrLibrary> {

    private List<String> paths;

    public LibraryRulesWizardRequest() {
        super(RulesWizardType.LIBRARY);
    }

    @Override
    public ArmrLibrary buildRule(final String modName) {
        // Unlike the HTTP builders, ArmrLibraryBuilder is constructed without a version.
        return new ArmrLibraryBuilder()
                .addRuleName(ArmrPrimitives.newArmrString(this.getName()))
                .addAction(this.createDefaultArmrAction())
                .addLibraryList(this.listOfStringsToArmrListOfArmrStrings(this.paths))
                .createArmrRule(ArmrPrimitives.newArmrString(modName));
    }

    @Override
    protected void populateFromArmrRule(final ArmrLibrary libraryRule) {
        this.paths = this.armrListToListOfStrings(libraryRule.getLibraryList());
    }

    public List<String> getPaths() {
        return this.paths;
    }

    public void setPaths(final List<String> paths) {
        this.paths = paths;
    }
}
