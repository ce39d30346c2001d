/*
 * Manages portal applications: creating, editing and soft-deleting them, controlling each one's
 * application key, moving instances onto and off an application, attaching or detaching policies,
 * and toggling discovery. Each operation loads or builds an application, changes it, then reports
 * the change through the user-action logger and a notification of the matching type. The inherited
 * repository handles name and key lookups, saves and id lookups, while the custom repository
 * answers the filtered list queries. The class-level transaction annotation wraps each public
 * method in a Spring transaction.
 */
package portal.domain.application;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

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
import portal.domain.discovery.DiscoveryEnabled;
import portal.domain.instance.ApplicationInstance;
import portal.domain.instance.Instance;
import portal.domain.instance.InstanceFilter;
import portal.domain.instance.InstanceRepository;
import portal.domain.instance.InstanceStatus;
import portal.domain.notification.NotificationService;
import portal.domain.notification.NotificationType;
import portal.domain.policy.Policy;
import portal.domain.policy.PolicyRepository;
import portal.domain.systemsetting.SystemSettingService;
import portal.domain.team.Team;
import portal.domain.team.TeamRepository;
import portal.domain.useraccount.Permission;
import portal.domain.useraccount.UserAccount;

@Service
@Transactional
public class ApplicationService extends BaseCrudService<Application, ApplicationRequest, ApplicationRepository> {

    private static final Logger LOG = LoggerFactory.getLogger(ApplicationService.class);

    @Autowired
    private InstanceRepository instanceRepository;

    /**
     * Serves the filter queries used by loadAll and getTeamApplicationsForUser; the inherited
     * repository field does the name, key and id lookups and the save.
     */
    @Autowired
    private ApplicationRepositoryCustom applicationRepository;

    @Autowired
    private SystemSettingService systemSettingService;

    @Autowired
    private UserActionLogger<Application> logger;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private PolicyRepository policyRepository;

    @Autowired
    private TeamRepository teamRepository;

    /**
     * Rejects a name already held by a non-deleted application, ignoring case, so "Billing" is
     * refused while "billing" exists. Team, policy and discovery are copied only when present, and
     * an unknown team or policy id throws ResourceNotFoundException before anything is saved.
     */
    public CreateEntityResponse<Integer> create(final ApplicationRequest request) {

        if (repository.findTopByNameIgnoreCaseAndDeletedFalse(request.getName()).isPresent()) {
            throw new DuplicatedEntityException(
                    ErrorCode.DUPLICATED_APPLICATION,
                    String.format("A %s with the name '%s' already exists.", "application", request.getName()));
        }

        final Application application = new Application(request);
        request.getTeamId().ifPresent(teamId -> application.setTeam(teamRepository.findById(teamId)
                .orElseThrow(() -> new ResourceNotFoundException(String.format("Team with id '%d' doesn't exist.", teamId)))));
        request.getPolicyId().ifPresent(policyId -> application.setPolicy(loadPolicy(policyId)));
        request.getDiscoveryEnabled().ifPresent(discoveryEnabled -> application.setDiscoveryEnabled(discoveryEnabled));

        // app keys are generated and enabled at creation
        application.setApplicationKey(UUID.randomUUID().toString());
        application.setAppKeyEnabled(true);

        // The entity returned by save, not the local one, is logged, notified and wrapped in the
        // response.
        final Application savedApplication = repository.save(application);

        logger.logEntityCreated(LOG, savedApplication);

        notificationService.sendApplicationNotification(savedApplication, NotificationType.APPLICATION_CREATED);

        return new CreateEntityResponse<>(savedApplication);
    }

    /**
     * Shared by create, updateFields and updateApplicationsOnPolicy; an unknown id throws
     * ResourceNotFoundException instead of leaving the policy unset.
     */
    private Policy loadPolicy(final int policyId) {
        return policyRepository.findById(policyId)
                .orElseThrow(() -> new ResourceNotFoundException(String.format("Record with id '%d' doesn't exist.", policyId)));
    }

    /**
     * Overrides the base-class hook: it writes onto the entity it is handed and makes no save call
     * itself.
     */
    @Override
    protected void updateFields(final Application existing, final ApplicationRequest request) {
        final Optional<Application> existingApplication = repository.findTopByNameIgnoreCaseAndDeletedFalse(request.getName());
        // A match is allowed when it is this same application, so a case-only rename from "Foo" to
        // "FOO" passes, while taking a name held by another non-deleted application is refused.
        if (existingApplication.isPresent() && !existingApplication.get().getId().equals(existing.getId())) {
            throw new DuplicatedEntityException(
                    ErrorCode.DUPLICATED_APPLICATION,
                    String.format("A %s with the name '%s' already exists.", "application", request.getName()));
        }

        // Name, description and database are copied as given, with no presence check.
        existing.setName(request.getName());
        existing.setDescription(request.getDescription());
        existing.setDatabase(request.getDatabase());
        // Discovery is left alone when absent, but purge interval and policy are cleared when
        // absent, so an update that omits them removes them.
        request.getDiscoveryEnabled().ifPresent(discoveryEnabled -> existing.setDiscoveryEnabled(discoveryEnabled));
        request.getPurgeIntervalInHours()
                .ifPresentOrElse(purgeInterval -> existing.setPurgeIntervalInHours(purgeInterval),
                        () -> existing.setPurgeIntervalInHours(null));
        request.getPolicyId().ifPresentOrElse(policyId -> existing.setPolicy(loadPolicy(policyId)),
                () -> existing.setPolicy(null));

        // Without APPLICATIONS_EDIT the requested team is ignored and the current one stays; with
        // it, an absent team id clears the team.
        if (userHasPermission(Permission.APPLICATIONS_EDIT)) {
            request.getTeamId().ifPresentOrElse(
                    teamId -> existing.setTeam(teamRepository.findById(teamId)
                            .orElseThrow(() -> new ResourceNotFoundException(String.format("Team with id '%d' doesn't exist.", teamId)))),
                    () -> existing.setTeam(null));
        }

        notificationService.sendApplicationNotification(existing, NotificationType.APPLICATION_UPDATED);
    }

    public ApplicationKey getApplicationKey(final Integer applicationId) {
        final Application application = load(applicationId);
        return new ApplicationKey(application.isAppKeyEnabled(), application.getApplicationKey());
    }

    /**
     * Only the enabled flag is taken from the request; its key value is ignored and the stored key
     * is returned. A disabled key stops matching findByApplicationKeyAndAppKeyEnabledTrue.
     */
    public ApplicationKey updateApplicationKey(final Integer applicationId, final ApplicationKey updatedApplicationKey) {
        final Application application = load(applicationId);
        application.setAppKeyEnabled(updatedApplicationKey.isAppKeyEnabled());
        final ApplicationKey appKey = new ApplicationKey(application.isAppKeyEnabled(), application.getApplicationKey());

        notificationService.sendApplicationKeyNotification(application, appKey, NotificationType.APPLICATION_KEY_UPDATED);
        return appKey;
    }

    /**
     * A fresh random UUID replaces the key and the key is re-enabled, so a previously disabled key
     * comes back enabled under a new value and the old value no longer finds this application.
     */
    public ApplicationKey regenerateApplicationKey(final Integer applicationId) {
        final Application application = load(applicationId);

        String newAppKey = UUID.randomUUID().toString();
        application.setApplicationKey(newAppKey);
        application.setAppKeyEnabled(true);

        logger.logAppKeyUpdated(LOG, application);

        ApplicationKey appKey = new ApplicationKey(application.isAppKeyEnabled(), application.getApplicationKey());
        notificationService.sendApplicationKeyNotification(application, appKey, NotificationType.APPLICATION_KEY_UPDATED);
        return appKey;
    }

    public List<Application> loadAll(final ApplicationFilter filter) {
        return applicationRepository.findByFilterAndDeletedFalse(filter);
    }

    /**
     * Soft delete: only the deleted flag is set. Any instance still linked blocks deletion with
     * IllegalArgumentException, checked before the flag changes; a null instance list counts as
     * none.
     */
    @Override
    public void delete(final Integer applicationId) {
        final Application application = repository.findById(applicationId).orElseThrow(
                () -> new ResourceNotFoundException(String.format("Record with id '%d' doesn't exist.", applicationId)));

        final List<ApplicationInstance> instances = instanceRepository.findByApplicationIds(Collections.singletonList(applicationId));
        if (instances != null && !instances.isEmpty()) {
            throw new IllegalArgumentException(String.format("Application '%d' has assigned instances and cannot be deleted.", applicationId));
        }

        application.setDeleted(true);
        logger.logEntityDeleted(LOG, application);

        notificationService.sendApplicationNotification(application, NotificationType.APPLICATION_DELETED);
    }

    public Optional<Application> findByApplicationKeyAndAppKeyEnabledTrue(final String applicationKey) {
        return repository.findByApplicationKeyAndAppKeyEnabledTrue(applicationKey);
    }

    /**
     * Assign runs before unassign, so an instance id present in both lists ends up with no
     * application.
     */
    public void updateInstances(final Integer applicationId, final AssignInstancesRequest request) {
        final Application application = load(applicationId);

        assign(request.getAssign(), Optional.of(application));
        assign(request.getUnassign(), Optional.empty());

        logger.logEntityUpdated(LOG, application);

        notificationService.sendApplicationNotification(application, NotificationType.APPLICATION_UPDATED);
    }

    /**
     * An empty Optional means unassign. An empty id list returns before any query; ids the
     * non-deleted filter does not return are skipped silently. Every instance found is set to
     * RULES_UPDATE_PENDING, whichever way it moves, and gets its own assigned or unassigned
     * notification.
     */
    private void assign(final List<Integer> instanceIds, final Optional<Application> application) {
        if (instanceIds.isEmpty()) {
            return;
        }
        final InstanceFilter filter = new InstanceFilter();
        filter.setInstanceIds(instanceIds);
        filter.setDeleted(false);

        final List<Instance> instances = instanceRepository.findByFilter(filter);
        for (final Instance instance : instances) {
            instance.setStatus(InstanceStatus.RULES_UPDATE_PENDING);
            if (application.isPresent()) {
                instance.setApplication(application.get());
                notificationService.sendInstanceNotification(instance, NotificationType.INSTANCE_ASSIGNED);
            } else {
                instance.setApplication(null);
                notificationService.sendInstanceNotification(instance, NotificationType.INSTANCE_UNASSIGNED);
            }
        }
    }

    /**
     * The policy is loaded first, so an unknown id throws before any application changes. Attach
     * runs before detach, so an id in both sets ends with no policy; an absent Optional skips that
     * side.
     */
    public void updateApplicationsOnPolicy(final int policyId, final Optional<Set<Integer>> applicationsToAttach,
            final Optional<Set<Integer>> applicationsToDetach) {
        final Policy policy = loadPolicy(policyId);
        applicationsToAttach.ifPresent(applicationIds -> attachPolicyToApplications(policy, applicationIds));
        applicationsToDetach.ifPresent(applicationIds -> detachPolicyFromApplications(policy, applicationIds));
    }

    /**
     * An empty set returns early with no notification. One notification lists the applications the
     * query returned, which may be fewer than the ids given.
     */
    private void attachPolicyToApplications(final Policy policy, final Set<Integer> applicationIds) {
        if (applicationIds.isEmpty()) {
            return;
        }
        final ApplicationFilter filter = new ApplicationFilter();
        filter.setApplicationIds(applicationIds);
        final List<Application> applications = loadAll(filter);
        for (final Application application : applications) {
            application.setPolicy(policy);
            logger.logEntityUpdated(LOG, application);
        }
        notificationService.sendApplicationsUpdatedNotification(policy, NotificationType.POLICY_APPLIED, applications);
    }

    /**
     * Same shape as attach, but clears the policy through detachPolicy and sends POLICY_DETACHED.
     */
    private void detachPolicyFromApplications(final Policy policy, final Set<Integer> applicationIds) {
        if (applicationIds.isEmpty()) {
            return;
        }
        final ApplicationFilter filter = new ApplicationFilter();
        filter.setApplicationIds(applicationIds);
        final List<Application> applications = this.loadAll(filter);
        this.detachPolicy(applications);
        notificationService.sendApplicationsUpdatedNotification(policy, NotificationType.POLICY_DETACHED, applications);
    }

    /**
     * Only clears and logs; callers that need a notification must send it themselves.
     */
    public void detachPolicy(final Iterable<Application> applications) {
        for (final Application application : applications) {
            application.setPolicy(null);
            logger.logEntityUpdated(LOG, application);
        }
    }

    /**
     * Any value other than ENABLED selects DISCOVERY_APPLICATIONS_DISABLED; equals is called on
     * the argument, so null throws after the setter has run.
     */
    public void updateDiscoverySettings(final Integer applicationId, final DiscoveryEnabled discoveryEnabled) {
        final Application application = load(applicationId);
        application.setDiscoveryEnabled(discoveryEnabled);
        notificationService.sendDiscoveryApplicationsUpdatedNotification(Collections.singletonList(application),
                discoveryEnabled.equals(DiscoveryEnabled.ENABLED)
                        ? NotificationType.DISCOVERY_APPLICATIONS_ENABLED
                        : NotificationType.DISCOVERY_APPLICATIONS_DISABLED);
    }

    /**
     * Filters by every team id the user holds, through the same custom query as loadAll.
     */
    public List<Application> getTeamApplicationsForUser(final UserAccount user) {
        final ApplicationFilter filter = new ApplicationFilter();
        filter.setTeamIds(user.getTeamIds());
        return applicationRepository.findByFilterAndDeletedFalse(filter);
    }

}
