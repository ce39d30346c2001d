/*
 * Manages rule summaries and keeps them in step with the ARMR source text stored on their mod.
 * Edits and deletes first check that the rule's mod belongs to the given policy. They then rewrite
 * the mod content through ArmrService, update the summary fields, log the mod update and send a
 * rule notification. The class is transactional, so changes made to loaded entities, as in
 * enableRules and disableRules, are written at commit without an explicit save.
 */
package portal.domain.rule;

import armrlang.api.core.ArmrActionType;
import armrlang.api.core.ArmrActionableRule;
import armrlang.api.core.ArmrApp;
import armrlang.api.core.ArmrRule;
import armrlang.api.core.ArmrRuleType;
import armrlang.api.core.ArmrSeverity;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import portal.core.exception.DuplicatedEntityException;
import portal.core.exception.ErrorCode;
import portal.core.exception.ResourceNotFoundException;
import portal.core.serialization.ArmrVersionDeserializer;
import portal.domain.BaseCrudService;
import portal.domain.UserActionLogger;
import portal.domain.armr.ArmrService;
import portal.domain.mod.ArmrMod;
import portal.domain.notification.NotificationService;
import portal.domain.notification.NotificationType;
import portal.domain.policy.Policy;
import portal.domain.rule.ruleswizard.BaseRulesWizardRequest;
import portal.domain.rule.ruleswizard.RulesWizardType;

@Service
@Transactional
public class ArmrRuleService
    extends BaseCrudService<ArmrRuleSummary, ArmrRuleSummary, ArmrRuleRepository> {

  private static final Logger LOG = LoggerFactory.getLogger(ArmrRuleService.class);

  @Autowired private ArmrRuleRepositoryCustom armrRuleRepositoryCustom;
  @Autowired private ArmrService armrService;
  @Autowired private UserActionLogger<ArmrMod> logger;
  @Autowired private NotificationService notificationService;

  /**
   * Soft-deleted rules are treated as absent.
   */
  @Override
  public Optional<ArmrRuleSummary> loadToViewOrUpdate(Integer id) {
    return this.repository.findByIdAndDeletedFalse(id);
  }

  /**
   * Goes through the custom repository, so rules arrive with mod, policy and team attached, and
   * rules of deleted mods are excluded.
   */
  @Transactional(readOnly = true)
  public List<ArmrRuleSummary> loadAll() {
    return armrRuleRepositoryCustom.findAll();
  }

  @Transactional(readOnly = true)
  public List<ArmrRuleSummary> loadByFilter(RuleFilter ruleFilter) {
    return armrRuleRepositoryCustom.findByFilter(ruleFilter);
  }

  /**
   * Only actionable rules carry an action; other rule kinds leave the summary's action type and
   * severity unchanged. Values are mapped into the ARMR enums by constant name.
   */
  public void mapFieldsFromActionableRules(ArmrRule parsedRule, ArmrRuleSummary rule) {
    if (parsedRule instanceof ArmrActionableRule actionableRule) {
      rule.setActionType(
          ArmrActionType.fromConstant(actionableRule.getAction().getActionType().getName()));
      rule.setSeverity(
          ArmrSeverity.fromConstant(actionableRule.getAction().getSeverity().getName()));
    }
  }

  /**
   * Each rule gets its back-reference to the mod before it is saved, so the stored row points at
   * this mod.
   */
  public void saveRules(ArmrMod mod) {
    for (ArmrRuleSummary rule : mod.getRules()) {
      rule.setMod(mod);
      repository.save(rule);
    }
  }

  public void enableRules(Set<Integer> ruleIds) {
    var enabledRules =
        this.repository.findAllByIdInAndDeletedFalseAndEnabledTrue(ruleIds);

    // Changes the caller's set by removing ids of rules already enabled: {1, 2, 3} with rule 2
    // enabled leaves {1, 3}. If nothing remains, no further query is made.
    enabledRules.forEach(rule -> ruleIds.remove(rule.getId()));
    if (ruleIds.isEmpty()) {
      return;
    }

    // Rules whose deleted flag is true or null are skipped, and ids with no row are simply not
    // returned by findAllById.
    repository.findAllById(ruleIds).stream().filter(rule -> Boolean.FALSE.equals(rule.getDeleted())).forEach(
        rule -> {
          rule.setEnabled(true);
          rule.setLastUpdated(ZonedDateTime.now());
        });
  }

  /**
   * Only rules that are both enabled and not deleted are changed. Other ids in the set are
   * ignored, and the caller's set is not modified.
   */
  public void disableRules(Set<Integer> ruleIds) {
    var enabledRules =
        this.repository.findAllByIdInAndDeletedFalseAndEnabledTrue(ruleIds);
    if (enabledRules.isEmpty()) {
      return;
    }

    enabledRules.forEach(
        rule -> {
          rule.setEnabled(false);
          rule.setLastUpdated(ZonedDateTime.now());
        });
  }

  public Map<String, Object> getRuleMetadata(int policyId, int ruleId) {
    final ArmrRuleSummary rule = load(ruleId);
    verifyRuleBelongsToPolicy(policyId, rule);

    return armrService.getRuleMetadata(rule.getMod().getContent(), rule.getName());
  }

  /**
   * Compares the given policy id with the policy of the rule's mod and throws
   * IllegalArgumentException on a mismatch, so a rule cannot be read or changed through another
   * policy's id.
   */
  private void verifyRuleBelongsToPolicy(int policyId, final ArmrRuleSummary rule) {
    if (policyId != rule.getMod().getPolicy().getId()) {
      throw new IllegalArgumentException(
          String.format("Rule '%d' does not belong in Policy '%d'", rule.getId(), policyId));
    }
  }

  public void delete(Policy policy, Integer ruleId) throws IOException {
    final ArmrRuleSummary rule = load(ruleId);
    verifyRuleBelongsToPolicy(policy.getId(), rule);

    // The rule is removed from the mod's ARMR text by name, and the returned app replaces the mod
    // content. The summary row is flagged as deleted rather than removed.
    final ArmrApp armrApp =
        armrService.deleteRule(rule.getMod().getContent(), rule.getName());

    rule.setDeleted(true);
    rule.setLastUpdated(ZonedDateTime.now());
    rule.getMod().setContent(armrApp.toString());
    logger.logEntityUpdated(LOG, rule.getMod());

    notificationService.sendRuleNotification(rule, NotificationType.ARMR_RULE_DELETED);
  }

  public BaseRulesWizardRequest loadRuleToEdit(final int policyId, final int ruleId)
      throws Exception {
    final ArmrRuleSummary armrRuleSummary = load(ruleId);
    final ArmrMod mod = armrRuleSummary.getMod();
    verifyModBelongsToPolicy(policyId, mod);

    // A summary can exist while the mod content has no rule of that name; that case becomes
    // ResourceNotFoundException.
    final ArmrRule armrRule =
        armrService
            .findRuleByName(mod.getContent(), armrRuleSummary.getName())
            .orElseThrow(
                () ->
                    new ResourceNotFoundException(
                        String.format(
                            "The specified rule '%d' was found, but the rule was not found in the Mod ARMR.",
                            ruleId)));

    // Patch rules are rejected for editing.
    if (ArmrRuleType.PATCH.equals(armrRule.getRuleType())) {
      throw new IllegalArgumentException(String.format("Invalid request to edit patch: %d ", ruleId));
    }

    // The request built from the parsed rule is completed with the rule, mod and policy ids and
    // with the version parsed from the mod's stored version string.
    final BaseRulesWizardRequest ruleRequest =
        RulesWizardType.createRequestFromArmrRule(armrRule);
    ruleRequest.setRuleId(ruleId);
    ruleRequest.setModId(armrRuleSummary.getMod().getId());
    ruleRequest.setPolicyId(armrRuleSummary.getMod().getPolicy().getId());
    ruleRequest.setVersion(ArmrVersionDeserializer.toArmrVersion(armrRuleSummary.getMod().getVersion()));
    return ruleRequest;
  }

  public void update(
      Policy policy,
      final int ruleId,
      final BaseRulesWizardRequest ruleRequest)
      throws IOException {
    final ArmrRuleSummary existingRule = load(ruleId);
    verifyRuleBelongsToPolicy(policy.getId(), existingRule);
    // The duplicate check runs before any content change, so a clashing name leaves the mod
    // untouched.
    checkForDuplicateRuleInMod(existingRule, ruleRequest.getName());

    final ArmrRule armrRule =
        ruleRequest.buildRule(ruleRequest.getName());

    // The replacement looks up the rule by its old name, which is why setName comes only after
    // this call; renaming first would search the content for the new name.
    final ArmrApp armrApp =
        armrService.replaceRule(existingRule.getMod().getContent(), armrRule, ruleRequest.getVersion(), existingRule.getName());
    mapFieldsFromActionableRules(armrRule, existingRule);
    existingRule.setName(armrRule.getRuleName().toString());
    existingRule.setLastUpdated(ZonedDateTime.now());
    // The mod's version and content both come from this request, and the summary's action fields
    // were refreshed from the rebuilt rule just above.
    existingRule.getMod().setVersion(ruleRequest.getVersion().toString());
    existingRule.getMod().setContent(armrApp.toString());
    existingRule.getMod().setLastUpdated(ZonedDateTime.now());

    logger.logEntityUpdated(LOG, existingRule.getMod());
    notificationService.sendRuleNotification(existingRule, NotificationType.ARMR_RULE_UPDATED);
  }

  /**
   * Compares against every non-deleted rule of the same mod. A match with the same id is the rule
   * itself, so keeping its current name passes, while taking another rule's name throws
   * DuplicatedEntityException.
   */
  void checkForDuplicateRuleInMod(ArmrRuleSummary existingRule, String updatedRuleName) {
    final List<ArmrRuleSummary> allModRules =
        this.repository.findAllByModIdAndDeletedFalse(existingRule.getMod().getId());

    allModRules.stream()
        .filter(rule -> rule.getName().equals(updatedRuleName) && !rule.getId().equals(existingRule.getId()))
        .findAny()
        .ifPresent(
            rule -> {
              throw new DuplicatedEntityException(
                  ErrorCode.DUPLICATED_RULE,
                  String.format(
                      "A %s with the name '%s' already exists.", "rule", updatedRuleName));
            });
  }

  /**
   * Same check as verifyRuleBelongsToPolicy, made on a mod that is already loaded.
   */
  private void verifyModBelongsToPolicy(int policyId, final ArmrMod mod) {
    if (policyId != mod.getPolicy().getId()) {
      throw new IllegalArgumentException(
          String.format("Mod '%d' does not belong in Policy '%d'", mod.getId(), policyId));
    }
  }
}
