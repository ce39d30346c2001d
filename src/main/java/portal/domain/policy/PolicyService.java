/*
 * Manages policies: creating, renaming and deleting them, and editing the mods and rules attached
 * to them. Each mod or rule change follows the same path: it loads the policy with its rules file,
 * hands the change to ArmrModService or ArmrRuleService, then calls generateArmrForPolicy. That
 * call rebuilds the policy's rules content, stores it in the rules file and flags the policy's
 * application instances for a rules update. Because the class is @Transactional, each public call
 * runs its steps in one Spring transaction. Create, update, delete and toggle calls also write
 * user-action log entries or send notifications.
 */
package portal.domain.policy;

import armrlang.api.core.ArmrRule;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import portal.core.exception.DuplicatedEntityException;
import portal.core.exception.ErrorCode;
import portal.core.exception.ResourceNotFoundException;
import portal.domain.BaseCrudService;
import portal.domain.CreateEntityResponse;
import portal.domain.UserActionLogger;
import portal.domain.application.ApplicationService;
import portal.domain.file.File;
import portal.domain.file.FileService;
import portal.domain.instance.InstanceRepository;
import portal.domain.mod.ArmrMod;
import portal.domain.mod.ArmrModRequest;
import portal.domain.mod.ArmrModService;
import portal.domain.notification.NotificationService;
import portal.domain.notification.NotificationType;
import portal.domain.rule.ArmrRuleService;
import portal.domain.rule.ArmrRuleSummary;
import portal.domain.rule.ruleswizard.BaseRulesWizardRequest;
import portal.domain.team.TeamRepository;

@Service
@Transactional
public class PolicyService extends BaseCrudService<Policy, PolicyRequest, PolicyRepository> {
	/**
	 * Passed to UserActionLogger so that log entries are attributed to this class.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(PolicyService.class);

	@Autowired
	private NotificationService notificationService;
	@Autowired
	private UserActionLogger<Policy> logger;
	@Autowired
	private ArmrModService modService;
	@Autowired
	private FileService fileService;
	@Autowired
	private ArmrRuleService ruleService;
	@Autowired
	private InstanceRepository instanceRepository;
	@Autowired
	private ApplicationService applicationService;
	@Autowired
	private TeamRepository teamRepository;

	/**
	 * Returns every policy at once, without paging.
	 */
	public List<Policy> loadAll() {
		return repository.findAll();
	}

	/**
	 * The name check ignores case, so "Default" clashes with an existing "default". An unknown
	 * team id throws ResourceNotFoundException before anything is saved.
	 */
	public CreateEntityResponse<Integer> create(final PolicyRequest request) {
		if (repository.findOneByNameIgnoreCase(request.getName()).isPresent()) {
			throw new DuplicatedEntityException(ErrorCode.DUPLICATED_POLICY,
					String.format("A %s with the name '%s' already exists.", "policy", request.getName()));
		}

		final var policy = new Policy(request);
		request.getTeamId().ifPresent(teamId -> {
			final var team = teamRepository.findById(teamId)
					.orElseThrow(() -> new ResourceNotFoundException(String.format("Team with id '%d' doesn't exist.", teamId)));
			policy.setTeam(team);
		});

		// The policy is saved before mods are copied and rules are generated, because both steps
		// use the saved entity and its id.
		final var savedPolicy = repository.save(policy);

		// When the request names a source policy, its mods are copied before generation so that
		// the new rules file includes them.
		request.getOriginalPolicyId().ifPresent(originalPolicyId -> modService.copyPolicyMods(originalPolicyId, savedPolicy));
		generateArmrForPolicy(savedPolicy);
		logger.logEntityCreated(LOG, savedPolicy);
		notificationService.sendPolicyNotification(savedPolicy, NotificationType.POLICY_CREATED);
		return new CreateEntityResponse<>(savedPolicy);
	}

	/**
	 * The duplicate check skips the policy being edited, so changing "Prod" to "prod" on the same
	 * record passes, while taking another policy's name throws. Only the name, description and
	 * timestamp change here.
	 */
	@Override
	protected void updateFields(Policy existing, PolicyRequest request) {
		final var existingPolicy = repository.findOneByNameIgnoreCase(request.getName());
		if (existingPolicy.isPresent() && !existingPolicy.get().getId().equals(existing.getId())) {
			throw new DuplicatedEntityException(ErrorCode.DUPLICATED_POLICY,
					String.format("A %s with the name '%s' already exists.", "policy", request.getName()));
		}

		existing.setName(request.getName());
		existing.setDescription(request.getDescription());
		existing.setLastUpdated(ZonedDateTime.now());
		notificationService.sendPolicyUpdatedNotification(existing);
	}

	@Override
	public void delete(Integer policyId) {
		// The policy is loaded first so that the notification sent after deletion still has the
		// entity.
		final var policy = load(policyId);
		policy.setLastUpdated(ZonedDateTime.now());
		// Linked applications are detached through ApplicationService before the base delete
		// removes the policy.
		policy.getApplications().ifPresent(applications -> applicationService.detachPolicy(applications));
		super.delete(policyId);
		notificationService.sendPolicyNotification(policy, NotificationType.POLICY_DELETED);
	}

	/**
	 * A read-only transaction; an unknown id throws ResourceNotFoundException.
	 */
	@Transactional(readOnly = true)
	public File getPolicyRulesFile(Integer policyId) {
		return findPolicyByIdWithRulesFile(policyId).getRulesFile();
	}

	/**
	 * Loads the policy together with its rules file and throws ResourceNotFoundException when the
	 * id is absent. Every mod and rule edit starts here.
	 */
	private Policy findPolicyByIdWithRulesFile(Integer policyId) {
		return repository.findByIdWithRulesFile(policyId)
				.orElseThrow(() -> new ResourceNotFoundException(String.format("Record with id '%d' doesn't exist.", policyId)));
	}

	/**
	 * Enabling runs before disabling, and the rules are regenerated once after both. A list that
	 * is absent from the request skips its step entirely, including its log entry and
	 * notification.
	 */
	public void toggleMods(Integer policyId, PolicyRequest request) {
		final var policy = findPolicyByIdWithRulesFile(policyId);
		enableMods(policy, request);
		disableMods(policy, request);
		generateArmrForPolicy(policy);
	}

	/**
	 * The boolean passed to the notification is true for enabling; disableMods passes false.
	 */
	private void enableMods(Policy policy, PolicyRequest request) {
		request.getModsToEnable().ifPresent(modIds -> {
			modService.enableModsOnPolicy(policy, modIds);
			logger.logEntityUpdated(LOG, policy);
			notificationService.sendPolicyModsUpdatedNotification(policy, modIds, true);
		});
	}

	private void disableMods(Policy policy, PolicyRequest request) {
		request.getModsToDisable().ifPresent(modIds -> {
			modService.disableModsOnPolicy(policy, modIds);
			logger.logEntityUpdated(LOG, policy);
			notificationService.sendPolicyModsUpdatedNotification(policy, modIds, false);
		});
	}

	/**
	 * All requested mods are created first, then the rules file is regenerated once for the whole
	 * batch.
	 */
	public List<ArmrMod> addModsToPolicy(Integer policyId, List<ArmrModRequest> armrModRequests) throws IOException {
		final var policy = findPolicyByIdWithRulesFile(policyId);
		final var mods = modService.createMods(policy, armrModRequests);
		generateArmrForPolicy(policy);
		return mods;
	}

	public void deleteMod(Integer policyId, Integer modId) {
		final var policy = findPolicyByIdWithRulesFile(policyId);
		modService.delete(policy, modId);
		generateArmrForPolicy(policy);
	}

	public void updateMod(Integer policyId, Integer modId, ArmrModRequest modRequest) throws IOException {
		final var policy = findPolicyByIdWithRulesFile(policyId);
		modService.updateMod(policy, modId, modRequest);
		generateArmrForPolicy(policy);
	}

	public void toggleRules(Integer policyId, PolicyRequest request) {
		final var policy = findPolicyByIdWithRulesFile(policyId);
		enableRules(policy, request);
		disableRules(policy, request);
		generateArmrForPolicy(policy);
	}

	private void enableRules(Policy policy, PolicyRequest request) {
		request.getRulesToEnable().ifPresent(ruleIds -> {
			ruleService.enableRules(ruleIds);
			logger.logEntityUpdated(LOG, policy);
			notificationService.sendPolicyRulesUpdatedNotification(policy, ruleIds, true);
		});
	}

	private void disableRules(Policy policy, PolicyRequest request) {
		request.getRulesToDisable().ifPresent(ruleIds -> {
			ruleService.disableRules(ruleIds);
			logger.logEntityUpdated(LOG, policy);
			notificationService.sendPolicyRulesUpdatedNotification(policy, ruleIds, false);
		});
	}

	/**
	 * When no mod id is given, the rule goes into a new mod. When one is given, the rule is
	 * appended to that existing mod.
	 */
	public ArmrRuleSummary addRuleToPolicy(Integer policyId, BaseRulesWizardRequest<?> ruleRequest) throws IOException {
		final var policy = findPolicyByIdWithRulesFile(policyId);

		// Mod name derived from the rule name; a new mod gets it when no mod id is given
		final var modName = String.format("Mod for %s", ruleRequest.getName());
		final var armrRule = ruleRequest.buildRule(modName);

		ArmrRuleSummary createdRule;
		if (ruleRequest.getModId().isPresent()) {
			final var modId = ruleRequest.getModId().get();
			createdRule = modService.appendRuleToMod(policy, modId, armrRule, ruleRequest.getVersion(), ruleRequest.getRuleType());
		} else {
			final var mod = modService.createModAndRule(policy, modName, armrRule, ruleRequest.getVersion(), ruleRequest.getRuleType());
			// For a new mod, the returned summary is the first element of the new mod's rules.
			createdRule = mod.getRules().iterator().next();
		}

		generateArmrForPolicy(policy);
		return createdRule;
	}

	/**
	 * Delegates the edit to ArmrRuleService, then regenerates the rules file so it matches the
	 * edited rule.
	 */
	public void updateRule(Integer policyId, Integer ruleId, BaseRulesWizardRequest ruleRequest) throws IOException {
		final var policy = findPolicyByIdWithRulesFile(policyId);
		ruleService.update(policy, ruleId, ruleRequest);
		generateArmrForPolicy(policy);
	}

	public void deleteRule(Integer policyId, Integer ruleId) throws IOException {
		final var policy = findPolicyByIdWithRulesFile(policyId);
		ruleService.delete(policy, ruleId);
		generateArmrForPolicy(policy);
	}

	/**
	 * Package-private. The content is built from the policy id, so it reflects the mods and rules
	 * stored for that policy. Setting lastUpdated means every mod or rule edit also changes the
	 * policy's timestamp.
	 */
	void generateArmrForPolicy(Policy policy) {
		final var content = modService.generatePolicyArmr(policy.getId());
		policy.setLastUpdated(ZonedDateTime.now());
		fileService.createOrUpdatePolicyRulesFile(policy, content);
		// Runs last so that instances are flagged only after the new rules file has been written.
		instanceRepository.updatePolicyApplicationInstancesAsRequiringRulesUpdate(policy.getId());
	}
}
