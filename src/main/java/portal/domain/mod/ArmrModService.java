/*
 * Turns armr source text into mod entities with rule summaries and keeps them in step with their
 * policy. It can parse, create, copy, soft-delete, rename or re-version a mod, toggle its enabled
 * flag, and append rules to it. Parsing runs through StringArmrAppReader, then name and version
 * checks, then one ArmrMod per app with one ArmrRuleSummary per rule. Creation and copying both
 * finish in saveMod, which saves the mod, then its rules, logs the action and may notify. delete,
 * updateMod, the enable and disable methods and appendRuleToMod change loaded mod entities with no
 * explicit repository save. generatePolicyArmr rebuilds a single armr string from the enabled
 * parts of the enabled mods.
 */
package portal.domain.mod;

import armrlang.api.ArmrString;
import armrlang.api.core.ArmrApp;
import armrlang.api.core.ArmrRule;
import armrlang.api.core.ArmrRuleIterator;
import armrlang.api.core.ArmrVersion;
import armrlang.java.ArmrPrimitives;
import armrlang.java.InvalidArmrAppException;
import armrlang.java.InvalidArmrSyntaxError;
import armrlang.java.builder.ArmrAppBuilder;
import armrlang.java.parser.StringArmrAppReader;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import portal.core.annotations.UnusedByUI;
import portal.core.config.Constants;
import portal.core.exception.DuplicatedEntityException;
import portal.core.exception.ErrorCode;
import portal.domain.BaseCrudService;
import portal.domain.UserActionLogger;
import portal.domain.armr.ArmrService;
import portal.domain.notification.NotificationService;
import portal.domain.notification.NotificationType;
import portal.domain.policy.Policy;
import portal.domain.rule.ArmrRuleRepository;
import portal.domain.rule.ArmrRuleService;
import portal.domain.rule.ArmrRuleSummary;
import portal.domain.rule.ruleswizard.RulesWizardType;

/**
 * Business logic when dealing with mods and their rules
 */
@Service
@Transactional
public class ArmrModService extends BaseCrudService<ArmrMod, ArmrModRequest, ArmrModRepository> {

    /**
     * Passed into every UserActionLogger call, so the user-action entries are written under this
     * class's logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ArmrModService.class);

    /**
     * Builds rule summaries from parsed rules (mapFieldsFromActionableRules) and persists a saved
     * mod's rules in saveMod.
     */
    @Autowired
    private ArmrRuleService ruleService;

    /**
     * Records user actions on mods: assigned, created, updated and deleted.
     */
    @Autowired
    private UserActionLogger<ArmrMod> logger;

    /**
     * Sends a batch notification for createMods and copyPolicyMods, and a per-mod or per-rule
     * notification for single changes.
     */
    @Autowired
    private NotificationService notificationService;

    /**
     * Reads rule summaries by mod id, with deleted and enabled filters, and saves the rule added
     * by appendRuleToMod.
     */
    @Autowired
    private ArmrRuleRepository armrRuleRepository;

    /**
     * Used only by loadAll and loadByFilter; every other lookup goes through the inherited
     * repository.
     */
    @Autowired
    private ArmrModRepositoryCustom armrModRepositoryCustom;

    /**
     * Rewrites stored armr content (new name or version, appended rule) and extracts app metadata.
     */
    @Autowired
    private ArmrService armrService;

    /**
     * Overrides the base loadAll so the list comes from the custom repository, in a read-only
     * transaction.
     */
    @Override
    @Transactional(readOnly = true)
    public List<ArmrMod> loadAll() {
        return armrModRepositoryCustom.findAll();
    }

    /**
     * Filtering is left entirely to the custom repository; the controller fills in the policy id
     * first.
     */
    @Transactional(readOnly = true)
    @UnusedByUI
    public List<ArmrMod> loadByFilter(ArmrModFilter filter) {
        return armrModRepositoryCustom.findByFilter(filter);
    }

    /**
     * Parses the file provided by the user and transforms it to ArmrMods.
     * Mods whose name already exists in the policy are flagged as duplicates.
     *
     * @param policyId The policy the mods are checked against
     * @param request  request received
     * @return The List of ArmrMods
     */
    public List<ArmrMod> parseFile(int policyId, ArmrModRequest request) throws IOException, InvalidArmrAppException {
        // A single content string may hold several apps, and each one becomes its own mod in the
        // returned list.
        Collection<ArmrApp> apps = new StringArmrAppReader(request.getContent()).readApps();
        List<ArmrMod> mods = new ArrayList<>(apps.size());
        for (ArmrApp app : apps) {
            // Any invalid name or version throws and aborts the whole parse, so the caller never
            // receives a partial list.
            validateName(app.getAppName(), "mod");
            if (isUnsupportedVersion(app.getRequiredVersion())) {
                throw new InvalidArmrAppException(String.format(Constants.ErrorMessages.ARMR_INVALID_VERSION));
            }
            ArmrMod mod = new ArmrMod(app);
            // Duplicates are only flagged here, so a preview can show them; createMods rejects
            // them outright through preventDuplicateMod.
            if (isDuplicateMod(mod.getName(), policyId)) {
                mod.setDuplicate(true);
            }
            // Rules are parsed after the mod name checks, so a bad rule name also aborts the
            // parse, even for a mod already flagged as a duplicate.
            parseRulesInMod(app, mod);
            mods.add(mod);
        }
        return mods;
    }

    /**
     * Checks the length first, then the forbidden character; nameSource ("mod" or "rule") only
     * fills the message. For example, a 129-character name fails while a 128-character name
     * passes.
     */
    void validateName(ArmrString appName, String nameSource) {
        if (ArmrPrimitives.toJavaInt(appName.length()) > 128) {
            throw new InvalidArmrAppException(String.format("The maximum length of a %s name is 128 characters.", nameSource));
        }
        if (ArmrPrimitives.toJavaBoolean(appName.contains(Constants.Armr.INVALID_NAME_CHARACTER))) {
            throw new InvalidArmrAppException(String.format("The '%s' character is not allowed in %s name.", Constants.Armr.INVALID_NAME_CHARACTER, nameSource));
        }
    }

    /**
     * True when the app's required version is outside the range between the configured minimum and
     * maximum armr versions.
     */
    boolean isUnsupportedVersion(ArmrVersion requiredVersion) {
        return !ArmrPrimitives.toJavaBoolean(requiredVersion.isWithinRange(Constants.Armr.MIN_ARMR_VERSION, Constants.Armr.MAX_ARMR_VERSION));
    }

    /**
     * Walks the app's rules, converting the armr-language booleans with ArmrPrimitives. For each
     * rule it checks the name, builds a summary typed by the wizard type derived from the rule,
     * maps its actionable fields and attaches it to the mod.
     */
    private void parseRulesInMod(ArmrApp armrApp, ArmrMod mod) {
        ArmrRuleIterator iterator = armrApp.getRuleIterator();
        while (ArmrPrimitives.toJavaBoolean(iterator.hasNext())) {
            ArmrRule parsedRule = iterator.next();
            validateName(parsedRule.getRuleName(), "rule");
            ArmrRuleSummary rule = new ArmrRuleSummary(parsedRule, RulesWizardType.getRulesWizardTypeByArmrRule(parsedRule));
            ruleService.mapFieldsFromActionableRules(parsedRule, rule);
            mod.addRule(rule);
        }
    }

    /**
     * Creates and saves one mod per request in the given policy. Each mod takes its name, enabled status and
     * description from the request.
     *
     * @param requests The list of mod requests
     */
    public List<ArmrMod> createMods(Policy policy, List<ArmrModRequest> requests) throws InvalidArmrAppException, IOException {
        // An empty batch returns at once, so no batch notification is sent for nothing.
        if (requests.size() == 0) {
            return Collections.emptyList();
        }
        List<ArmrMod> mods = new ArrayList<>();
        for (ArmrModRequest request : requests) {
            // Rejects the batch entry if a non-deleted mod in the policy already has the requested
            // name, ignoring case. This happens before the content is parsed.
            preventDuplicateMod(request.getModName(), policy.getId());
            // Only the first parsed app is kept and any further apps in the content are dropped. A
            // parse that yields no apps makes get(0) throw.
            ArmrMod mod = parseFile(policy.getId(), request).get(0);
            // The request's name replaces the app name read from the content; the enabled flag and
            // the optional description also come from the request.
            mod.setName(request.getModName());
            mod.setEnabled(request.getEnabled());
            request.getDescription().ifPresent(description -> mod.setDescription(description));
            mod.setPolicy(policy);
            // Saved without a per-mod notification; one notification covering the whole batch
            // follows the loop.
            mods.add(saveMod(mod, false));
        }
        notificationService.sendPolicyModsCreatedNotification(policy, mods);
        return mods;
    }

    private void preventDuplicateMod(String modName, int policyId) {
        if (isDuplicateMod(modName, policyId)) {
            throw new DuplicatedEntityException(ErrorCode.DUPLICATED_MOD, String.format("A %s with the name '%s' already exists.", "mod", modName));
        }
    }

    private boolean isDuplicateMod(String modName, int policyId) {
        return repository.findOneByNameIgnoreCaseAndDeletedFalseAndPolicyIdEquals(modName, policyId).isPresent();
    }

    /**
     * The mod is saved before its rules so that ruleService.saveRules gets the mod as the
     * repository returned it. The notify flag is true only for single-mod creation
     * (createModAndRule).
     */
    private ArmrMod saveMod(ArmrMod mod, boolean notify) {
        ArmrMod savedMod = repository.save(mod);
        ruleService.saveRules(savedMod);
        logger.logModAssigned(LOG,savedMod);
        logger.logEntityCreated(LOG,savedMod);
        if (notify) {
            notificationService.sendModCreatedNotification(savedMod);
        }
        return savedMod;
    }

    /**
     * Soft delete an ArmrMod from a policy, this does not delete the rules
     *
     * @param policy The policy the Mod belongs to
     * @param modId    The ID of the mod that will be deleted
     */
    public void delete(Policy policy, int modId) {
        // A soft delete: the mod is flagged and timestamped, and its rules are left untouched.
        // getMod throws first if the mod belongs to another policy.
        ArmrMod mod = getMod(policy.getId(), modId);
        mod.setDeleted(true);
        mod.setLastUpdated(ZonedDateTime.now());
        logger.logEntityDeleted(LOG, mod);
        notificationService.sendModNotification(mod, NotificationType.ARMR_MOD_DELETED);
    }

    /**
     * The duplicate lookup ignores a match with the mod's own id. That lets a mod keep its name or
     * change only its case, while a clash with any other live mod in the policy throws.
     */
    public void updateMod(Policy policy, int modId, ArmrModRequest updateRequest) throws IOException {
        ArmrMod mod = getMod(policy.getId(), modId);
        Optional<ArmrMod> existingMod = repository.findOneByNameIgnoreCaseAndDeletedFalseAndPolicyIdEquals(updateRequest.getModName(), mod.getPolicy().getId());
        if (existingMod.isPresent() && !existingMod.get().getId().equals(mod.getId())) {
            throw new DuplicatedEntityException(ErrorCode.DUPLICATED_MOD, String.format("A %s with the name '%s' already exists.", "mod", updateRequest.getModName()));
        }
        // Content is rewritten through armrService only when the name or the version changes. The
        // version is compared as a string, so a request that repeats both leaves the content as it
        // is.
        if (!mod.getName().equals(updateRequest.getModName()) || !mod.getVersion().equals(updateRequest.getVersion().toString())) {
            mod.setName(updateRequest.getModName());
            mod.setVersion(updateRequest.getVersion().toString());
            ArmrApp updatedArmrApp = armrService.updateApp(mod.getContent(), updateRequest.getModName(), updateRequest.getVersion());
            mod.setContent(updatedArmrApp.toString());
        }
        mod.setLastUpdated(ZonedDateTime.now());
        // Description is changed only when the request carries one; an absent description keeps
        // the current value.
        updateRequest.getDescription().ifPresent(description -> mod.setDescription(description));
        logger.logEntityUpdated(LOG, mod);
        notificationService.sendModNotification(mod, NotificationType.ARMR_MOD_UPDATED);
    }

    /**
     * The caller's modIds set is modified: ids already enabled in this policy are removed, so it
     * must be mutable. Example: given {1, 2, 3} with mod 1 already enabled, mods 2 and 3 are
     * loaded by id. Each is enabled only if it has a policy whose id matches.
     */
    public void enableModsOnPolicy(Policy policy, Set<Integer> modIds) {
        for (ArmrMod armrMod : repository.findAllByIdInAndPolicyAndEnabledTrue(modIds, policy)) {
            modIds.remove(armrMod.getId());
        }
        enableMods(repository.findAllById(modIds).stream()
                .filter(mod -> mod.getPolicy() != null && Objects.equals(mod.getPolicy().getId(), policy.getId()))
                .toList());
    }

    private void enableMods(List<ArmrMod> mods) {
        mods.forEach(mod -> {
            mod.setEnabled(true);
            mod.setLastUpdated(ZonedDateTime.now());
        });
    }

    /**
     * The query returns only mods that are enabled and in this policy. Ids that are already
     * disabled or belong elsewhere are simply ignored.
     */
    public void disableModsOnPolicy(Policy policy, Set<Integer> modIds) {
        List<ArmrMod> armrMods = repository.findAllByIdInAndPolicyAndEnabledTrue(modIds, policy);
        if (armrMods.isEmpty()) {
            return;
        }
        armrMods.forEach(mod -> {
            mod.setEnabled(false);
            mod.setLastUpdated(ZonedDateTime.now());
        });
    }

    /**
     * Copies every non-deleted mod of the source policy, with its non-deleted rules, into the
     * destination policy. Each copy is saved without its own notification, and one batch
     * notification covers the destination.
     */
    public void copyPolicyMods(int sourcePolicyId, Policy destinationPolicy) {
        List<ArmrMod> mods = new ArrayList<>();
        for (ArmrMod sourceMod : repository.findAllByPolicyIdAndDeletedFalse(sourcePolicyId)) {
            ArmrMod newMod = new ArmrMod(sourceMod);
            newMod.setPolicy(destinationPolicy);
            for (ArmrRuleSummary sourceRule : armrRuleRepository.findAllByModIdAndDeletedFalse(sourceMod.getId())) {
                ArmrRuleSummary newRule = new ArmrRuleSummary(sourceRule);
                newMod.addRule(newRule);
            }
            mods.add(saveMod(newMod, false));
        }
        notificationService.sendPolicyModsCreatedNotification(destinationPolicy, mods);
    }

    /**
     * Generates a single Policy armr string using the content of all the enabled rules of the enabled mods
     *
     * @param policyId Target policy
     */
    public String generatePolicyArmr(Integer policyId) {
        // Includes only mods that are enabled and not deleted. Each mod's stored content is
        // re-parsed, and just the rules whose names match an enabled, non-deleted rule summary are
        // kept. Those rules are rebuilt into an app with the original name, metadata and required
        // version. Apps are joined with line separators, and an empty string is returned when
        // nothing qualifies.
        List<ArmrMod> mods = repository.findAllByPolicyIdAndEnabledTrueAndDeletedFalse(policyId);
        StringBuilder content = new StringBuilder();
        for (ArmrMod mod : mods) {
            List<ArmrRuleSummary> enabledRules = armrRuleRepository.findAllByModIdAndDeletedFalseAndEnabledTrue(mod.getId());
            if (enabledRules.size() == 0) {
                // We should not include this Mod
                continue;
            }

            List<ArmrRule> enabledArmrRules = new ArrayList<>();
            try {
                // Only the first app in the stored content is used.
                ArmrApp armrApp = new StringArmrAppReader(mod.getContent()).readApps().stream().findFirst().get();
                ArmrRuleIterator iterator = armrApp.getRuleIterator();
                while (ArmrPrimitives.toJavaBoolean(iterator.hasNext())) {
                    ArmrRule parsedRule = iterator.next();
                    if (isRuleNameInList(enabledRules, parsedRule.getRuleName().toString())) {
                        enabledArmrRules.add(parsedRule);
                    }
                }

                // The database rows may match no rule name in the content, so the mod can still be
                // left out at this point.
                if (enabledArmrRules.size() > 0) {
                    ArmrApp newArmrApp = new ArmrAppBuilder()
                            .addAppName(armrApp.getAppName())
                            .addMetadata(armrApp.getMetadata())
                            .addRequiredLanguageVersion(armrApp.getRequiredVersion())
                            .addRules(enabledArmrRules.toArray(new ArmrRule[0]))
                            .createArmrObject();
                    content.append(newArmrApp.toString()).append(System.lineSeparator());
                }
            } catch (IOException | InvalidArmrAppException | InvalidArmrSyntaxError e) {
                LOG.warn("Error parsing Mod {}, unable to add to Policy rules file", mod.getId(), e);
            }
        }

        return content.toString();
    }

    /**
     * Exact, case-sensitive name match, unlike the case-insensitive check on mod names.
     */
    private boolean isRuleNameInList(List<ArmrRuleSummary> enabledRules, String ruleName) {
        return enabledRules.stream().anyMatch(rule -> rule.getName().equals(ruleName));
    }

    /**
     * Adds a new rule to Mod. The new rule is appended to the end of the file.
     *
     * @param policy      The Policy the Mod belongs to
     * @param modId       The ID of the mod that will receive the rule
     * @param newRule     The new rule to be added
     * @param armrVersion The new ArmrApp version
     */
    public ArmrRuleSummary appendRuleToMod(Policy policy, int modId, ArmrRule newRule, ArmrVersion armrVersion, RulesWizardType ruleType) throws IOException {
        // The name check uses only the mod id, so a duplicate rule name is rejected before the mod
        // is loaded or its policy is checked.
        checkForRuleNameInMod(modId, newRule.getRuleName().toString());
        ArmrMod mod = load(modId);
        verifyModBelongsToPolicy(policy.getId(), mod);
        // Returns the app content with the rule appended under the given version; nothing is
        // stored until the steps below.
        ArmrApp newArmrApp = armrService.appendRuleToApp(mod.getContent(), newRule, armrVersion);

        // Create a new rule and store it in our database
        ArmrRuleSummary newRuleSummary = new ArmrRuleSummary(newRule, ruleType);
        ruleService.mapFieldsFromActionableRules(newRule, newRuleSummary);
        newRuleSummary.setMod(mod);
        // The rule row is saved before the mod's content, version and timestamp are changed, and
        // it is then attached to the mod.
        ArmrRuleSummary savedRule = armrRuleRepository.save(newRuleSummary);

        // Update mod contents with the new file
        mod.setVersion(armrVersion.toString());
        mod.setContent(newArmrApp.toString());
        mod.setLastUpdated(ZonedDateTime.now());
        mod.addRule(savedRule);
        logger.logEntityUpdated(LOG, mod);

        notificationService.sendRuleNotification(savedRule, NotificationType.ARMR_RULE_CREATED);
        return savedRule;
    }

    /**
     * Throws DuplicatedEntityException when a non-deleted rule in the mod already has that exact
     * name.
     */
    private void checkForRuleNameInMod(Integer modId, String ruleName) {
        List<ArmrRuleSummary> rules = armrRuleRepository.findAllByModIdAndDeletedFalse(modId);
        if (isRuleNameInList(rules, ruleName)) {
            throw new DuplicatedEntityException(ErrorCode.DUPLICATED_RULE, String.format("A %s with the name '%s' already exists.", "rule", ruleName));
        }
    }

    /**
     * Builds a one-rule app from the name and version. It is saved with a mod-created
     * notification, after the same duplicate-name check used by createMods.
     */
    public ArmrMod createModAndRule(Policy policy, String modName, ArmrRule armrRule, ArmrVersion armrVersion, RulesWizardType ruleType) throws IOException {
        preventDuplicateMod(modName, policy.getId());
        ArmrApp app = new ArmrAppBuilder()
                .addAppName(ArmrPrimitives.newArmrString(modName))
                .addRequiredLanguageVersion(armrVersion)
                .addRules(armrRule)
                .createArmrObject();
        // The built app is round-tripped through the reader, so text that cannot be re-parsed
        // throws before anything is saved; the result itself is discarded.
        new StringArmrAppReader(app.toString()).readApps();
        ArmrMod mod = new ArmrMod(app);
        ArmrRuleSummary rule = new ArmrRuleSummary(armrRule, ruleType);
        ruleService.mapFieldsFromActionableRules(armrRule, rule);
        mod.addRule(rule);
        mod.setPolicy(policy);
        return saveMod(mod, true);
    }

    /**
     * Metadata is read from the stored content after the usual policy ownership check.
     */
    public Map<String, Object> getModMetadata(int policyId, int modId) {
        ArmrMod mod = this.getMod(policyId, modId);
        return armrService.getAppMetadata(mod.getContent());
    }

    /**
     * load fetches by id; the ownership check then throws IllegalArgumentException for a mod from
     * another policy.
     */
    public ArmrMod getMod(int policyId, int modId) {
        ArmrMod mod = load(modId);
        verifyModBelongsToPolicy(policyId, mod);
        return mod;
    }

    private void verifyModBelongsToPolicy(int policyId, ArmrMod mod) {
        if (policyId != mod.getPolicy().getId()) {
            throw new IllegalArgumentException(String.format("Mod '%d' does not belong in Policy '%d'", mod.getId(), policyId));
        }
    }
}
