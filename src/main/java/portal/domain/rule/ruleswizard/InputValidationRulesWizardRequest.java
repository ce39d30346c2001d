/*
 * Maps wizard form fields to and from an HTTP request rule that carries an input validation block,
 * whose contents depend on validationType. For REQUEST, the block targets only the path key and
 * holds requestPatterns as omit matchers. For METHOD, it holds methods as built-in matcher
 * constants. Every other type uses patterns, the optional regex and parameters as targets.
 * buildRule dispatches through createInputValidation and createMatcherList, and
 * populateFromArmrRule reverses the same three-way split, so only the fields of the chosen type
 * are filled from a rule.
 */
package portal.domain.rule.ruleswizard;

import armrlang.api.ArmrList;
import armrlang.api.ArmrObject;
import armrlang.api.constants.ArmrHttpConstants;
import armrlang.api.core.ArmrObjectIterator;
import armrlang.api.http.ArmrHttp;
import armrlang.api.http.ArmrHttpIOType;
import armrlang.api.http.ArmrHttpInputValidation;
import armrlang.api.http.ArmrHttpValidationType;
import armrlang.api.http.matchers.ArmrPatternMatcher;
import armrlang.java.ArmrPrimitives;
import armrlang.java.builder.ArmrHttpBuilder;
import armrlang.java.builder.ArmrHttpInputValidationBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rules wizard request for Input Validation rules, contains
 * the fields for Input Validation
 */
public class InputValidationRulesWizardRequest extends BaseRulesWizardRequest<ArmrHttp> {

    /**
     * Drives every branch when building and populating, so it must be set before buildRule is
     * called.
     */
    private ArmrHttpValidationType validationType;

    private List<String> paths;

    // form fields for built in input validation
    private List<ArmrPatternMatcher> patterns;

    /**
     * Optional: when it is null, the built validation carries no regex pattern.
     */
    private String regex;

    // quite confusingly these are not paths but rather parameters
    private List<String> parameters;

    // form fields for request validation
    private List<String> requestPatterns;

    // form fields for method validation
    private List<String> methods;

    public InputValidationRulesWizardRequest() {
        super(RulesWizardType.INPUT_VALIDATION);
    }

    @Override
    public ArmrHttp buildRule(final String modName) {
        // The paths become the rule's URI paths for every validation type, separately from
        // parameters and requestPatterns.
        return new ArmrHttpBuilder(this.getVersion())
                .addRuleName(ArmrPrimitives.newArmrString(this.getName()))
                .addAction(this.createDefaultArmrAction())
                .addHttpIOType(ArmrHttpIOType.REQUEST)
                .addHttpInputValidation(this.createInputValidation())
                .addUriPaths(this.listOfStringsToArmrListOfArmrStrings(this.paths))
                .createArmrRule(ArmrPrimitives.newArmrString(modName));
    }

    /**
     * Builds the actual ArmrHttpInputValidation object to be put into the ArmrHttp rule
     */
    private ArmrHttpInputValidation createInputValidation() {
        // treat request differently as it's just a blacklist of path patterns
        if (this.validationType == ArmrHttpValidationType.REQUEST) return this.createRequestInputValidation();

        // METHOD also reaches this point, so parameters are added as targets here for every type
        // except REQUEST. The matcher list comes from methods or patterns depending on the type.
        final ArmrHttpInputValidationBuilder builder = new ArmrHttpInputValidationBuilder()
                .addValidationType(this.validationType)
                .addTargets(this.listOfStringsToArmrListOfArmrStrings(this.parameters))
                .addBuiltInMatchers(this.createMatcherList());

        // A regex pattern is added only when regex is non-null; otherwise the builder output has
        // none.
        if (this.regex != null) return builder.addRegexPattern(ArmrPrimitives.newArmrString(this.regex)).createArmrObject();
        return builder.createArmrObject();
    }

    /**
     * Adds the matchers to the request, but general input patterns and method matchers come
     * from different places so this will choose what list to use depending on validation type
     */
    private ArmrList createMatcherList() {
        // METHOD stores method names as Armr constants, while all other types wrap the pattern
        // matcher objects directly. For those types, patterns must be non-null here or toArray
        // throws.
        if (this.validationType == ArmrHttpValidationType.METHOD) {
            // convert List<String> to an ArmrList of constants
            return this.listOfStringsToArmrListOfArmrConstants(this.methods);
        }

        // convert List<ArmrPatternMatchers> to ArmrList<ArmrPatternMatchers>
        return ArmrPrimitives.newArmrList(this.patterns.toArray(new ArmrObject[0]));
    }

    /**
     * Ignores parameters, patterns and regex. The single target is always the path key, and
     * requestPatterns become omit matchers as constants.
     */
    private ArmrHttpInputValidation createRequestInputValidation() {
        return new ArmrHttpInputValidationBuilder()
            .addValidationType(ArmrHttpValidationType.REQUEST)
            .addTargets(ArmrPrimitives.newArmrList(new ArmrObject[]{ArmrHttpConstants.PATH_KEY}))
            .addOmitMatchers(this.listOfStringsToArmrListOfArmrConstants(this.requestPatterns))
            .createArmrObject();
    }

    @Override
    protected void populateFromArmrRule(final ArmrHttp rule) {
        // The type is read first because it decides which fields below are filled. The rule must
        // have an input validation block, or getType is called on null.
        this.validationType = rule.getInputValidation().getType();
        this.paths = this.armrListToListOfStrings(rule.getUriValues());

        // Mirrors createInputValidation: METHOD reads the built-in matchers back as strings,
        // REQUEST reads the omit rules, and all other types read patterns and targets.
        if (this.validationType == ArmrHttpValidationType.METHOD) {
            this.methods = this.armrListToListOfStrings(rule.getInputValidation().getBuiltInMatchers());
        } else if (this.validationType == ArmrHttpValidationType.REQUEST) {
            this.requestPatterns = this.armrListToListOfStrings(rule.getInputValidation().getOmitRules());
        } else {
            this.patterns = this.armrListToListOfPatterns(rule.getInputValidation().getBuiltInMatchers());
            this.parameters = this.armrListToListOfStrings(rule.getInputValidation().getTargets());

            // When the rule has no regex pattern, regex is left unchanged, which is null on a
            // freshly constructed request.
            if (rule.getInputValidation().getRegexPattern() != null) 
                this.regex = rule.getInputValidation().getRegexPattern().toString();
        }
    }

    /**
     * Converts a given ArmrList into a normal java list of ArmrPatternMatcher
     */
    private List<ArmrPatternMatcher> armrListToListOfPatterns(final ArmrList armrList) {
        // Null or empty input returns Collections.emptyList(), which is immutable, so callers must
        // not add to it.
        if ((armrList == null) || ArmrPrimitives.toJavaBoolean(armrList.isEmpty())) {
            return Collections.emptyList();
        }

        // The list is presized from the ArmrList's size. Each element is cast, so an entry that is
        // not an ArmrPatternMatcher throws ClassCastException.
        final List<ArmrPatternMatcher> list = new ArrayList<ArmrPatternMatcher>(ArmrPrimitives.toJavaInt(armrList.size()));
        final ArmrObjectIterator iterator = armrList.getObjectIterator();

        // hasNext returns an Armr boolean, which is unwrapped on each step of the loop.
        while(ArmrPrimitives.toJavaBoolean(iterator.hasNext())) {
            list.add((ArmrPatternMatcher) iterator.next());
        }
        return list;
    }

    public ArmrHttpValidationType getValidationType() {
        return this.validationType;
    }

    public void setValidationType(final ArmrHttpValidationType validationType) {
        this.validationType = validationType;
    }

    public List<String> getPaths() {
        return this.paths;
    }

    public void setPaths(final List<String> paths) {
        this.paths = paths;
    }

    public List<ArmrPatternMatcher> getPatterns() {
        return this.patterns;
    }

    public void setPatterns(final List<ArmrPatternMatcher> patterns) {
        this.patterns = patterns;
    }

    public List<String> getParameters() {
        return this.parameters;
    }

    public void setParameters(final List<String> parameters) {
        this.parameters = parameters;
    }

    public String getRegex() {
        return this.regex;
    }

    public void setRegex(final String regex) {
        this.regex = regex;
    }

    public List<String> getRequestPatterns() {
        return this.requestPatterns;
    }

    public void setRequestPatterns(final List<String> requestPatterns) {
        this.requestPatterns = requestPatterns;
    }

    public List<String> getMethods() {
        return methods;
    }

    public void setMethods(List<String> methods) {
        this.methods = methods;
    }
}
