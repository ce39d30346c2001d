/*
 * Converts two booleans, absolute and relative, to and from a filesystem rule that protects
 * against path traversal. The rule is built with an empty file path list and a NOOP file
 * operation, so only the traversal flags and the data inputs shape it. RulesWizardType reads a
 * filesystem rule back as this type when either flag is true.
 */
package portal.domain.rule.ruleswizard;

import armrlang.api.ArmrList;
import armrlang.api.filesystem.ArmrFileSystem;
import armrlang.api.filesystem.ArmrFileSystemOperation;
import armrlang.java.ArmrPrimitives;
import armrlang.java.builder.ArmrFileSystemBuilder;

public class PathTraversalRulesWizardRequest extends BaseRulesWizardRequest<ArmrFileSystem>{

    private boolean absolute;

    private boolean relative;

    public PathTraversalRulesWizardRequest() {
        super(RulesWizardType.PATH_TRAVERSAL);
    }

    @Override
    public ArmrFileSystem buildRule(final String modName) {
        ArmrFileSystemBuilder armrFileSystemBuilder = new ArmrFileSystemBuilder()
                .addRuleName(ArmrPrimitives.newArmrString(this.getName()))
                .addAction(this.createDefaultArmrAction())
                .addDataInputs(this.createDataInputs())
                .addFilePaths(ArmrList.EMPTY)
                .addFileOperation(ArmrFileSystemOperation.NOOP);

        // Each flag enables its protection independently. If both are false, the rule has neither
        // protection, and RulesWizardType would classify it as FILE when it is read back.
        if (this.absolute) armrFileSystemBuilder = armrFileSystemBuilder.protectOnAbsolutePaths();
        if (this.relative) armrFileSystemBuilder = armrFileSystemBuilder.protectOnRelativePaths();

        return armrFileSystemBuilder.createArmrRule(ArmrPrimitives.newArmrString(modName));
    }

    @Override
    protected void populateFromArmrRule(final ArmrFileSystem armrRule) {
        // The Armr booleans are unwrapped into plain Java booleans.
        this.absolute = ArmrPrimitives.toJavaBoolean(armrRule.onPathTraversalAbsolute());
        this.relative = ArmrPrimitives.toJavaBoolean(armrRule.onPathTraversalRelative());
    }

    public boolean isAbsolute() {
        return this.absolute;
    }

    public void setAbsolute(final boolean absolute) {
        this.absolute = absolute;
    }

    public boolean isRelative() {
        return this.relative;
    }

    public void setRelative(final boolean relative) {
        this.relative = relative;
    }
}
