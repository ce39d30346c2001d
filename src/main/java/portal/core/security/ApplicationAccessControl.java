package portal.core.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import portal.domain.application.Application;
import portal.domain.application.ApplicationRepository;
import portal.domain.application.ApplicationRequest;
import portal.domain.discovery.DiscoveryApplicationSettings;
import portal.domain.policy.Policy;
import portal.domain.policy.PolicyRepository;
import portal.domain.policy.PolicyRequest;
import portal.domain.useraccount.Permission;
import portal.domain.useraccount.UserAccount;

/**
 * Bean named "applicationAccess". Checks grant on the global permission or on the same permission
 * for the application's team, and where a policy is involved, the policy and the application must
 * share a team or both have none.
 */
@Component("applicationAccess")
public class ApplicationAccessControl {

    @Autowired
    private PolicyRepository policyRepository;

    @Autowired
    private ApplicationRepository applicationRepository;


    /**
     * Example: a user with APPLICATIONS_CREATE only for team 5 may create under team 5 with no
     * policy or a team-5 policy, but not with a system policy or another team's policy.
     */
    public boolean create(UserAccount user, ApplicationRequest request) {
        if (user.hasPermission(Permission.APPLICATIONS_CREATE)) {
            if (request.getPolicyId().isEmpty()) {
                return true;
            }

            Optional<Policy> policy = policyRepository.findById(request.getPolicyId().get());
            if (policy.isEmpty()) {
                // some one has create permissions but is specifying a policy that does not exist
                return false;
            }

            if (request.getTeamId().isEmpty()) {
                // apply to system
                // we need to check if the policy is also system - ie not for any specified team
                return policy.get().getTeam() == null;
            } else {
                return policy.get().getTeam() != null // if the policy is for the requested team
                        && request.getTeamId().get().equals(policy.get().getTeam().getId());
            }
        } else {
            // if request does not have a team id then this fails
            if (!request.getTeamId().isEmpty() && user.hasTeamPermission(request.getTeamId().get(), Permission.APPLICATIONS_CREATE)) {
                if (request.getPolicyId().isEmpty()) {
                    return true;
                }

                Optional<Policy> policy = policyRepository.findById(request.getPolicyId().get());
                if (policy.isEmpty()) {
                    // some one has create permissions but is specifying a policy that does not exist
                    return false;
                }

                // if the policy is for the same team as the application
                return policy.get().getTeam() != null && request.getTeamId().get().equals(policy.get().getTeam().getId());
            }
        }

        return false;
    }

    /**
     * Applications without a team are visible only with the global view permission.
     */
    public boolean postFilter(UserAccount user, Application application) {
        if (user.hasPermission(Permission.APPLICATIONS_VIEW)) {
            return true;
        }

        return application.getTeam() != null && user.hasTeamPermission(application.getTeam().getId(), Permission.APPLICATIONS_VIEW);
    }

    public boolean view(UserAccount user, int applicationId) {
        return user.hasPermission(Permission.APPLICATIONS_VIEW) || hasUserApplicationTeamAccess(user, applicationId, Permission.APPLICATIONS_VIEW);
    }

    /**
     * A missing id gives false, so team-scoped users are denied for unknown applications.
     */
    private boolean hasUserApplicationTeamAccess(UserAccount user, int applicationId, Permission permission) {
        Optional<Application> application = applicationRepository.findById(applicationId);

        if (application.isEmpty()) {
            return false;
        }

        return application.get().getTeam() != null && user.hasTeamPermission(application.get().getTeam().getId(), permission);
    }

    public boolean edit(UserAccount user, int applicationId) {
        return user.hasPermission(Permission.APPLICATIONS_EDIT) || hasUserApplicationTeamAccess(user, applicationId, Permission.APPLICATIONS_EDIT);
    }

    /**
     * Global editors are checked against the request's team id. Team editors are checked against
     * the stored application's team, and the request's team id is not consulted for them.
     */
    public boolean editWithPolicy(UserAccount user, int applicationId, ApplicationRequest request) {
        if (user.hasPermission(Permission.APPLICATIONS_EDIT)) {
            // With no policy id, a global editor passes before the application is looked up, even
            // for an unknown id.
            if (request.getPolicyId().isEmpty()) {
                return true;
            }

            Optional<Application> application = applicationRepository.findById(applicationId);
            if (application.isEmpty()) {
                // someone is trying to change the policy of an application that does not exist
                return false;
            }

            Optional<Policy> policy = policyRepository.findById(request.getPolicyId().get());
            if (policy.isEmpty()) {
                // some one has edit permissions but is specifying a policy that does not exist
                return false;
            }

            if (request.getTeamId().isEmpty()) {
                // apply to system
                // we need to check if the policy is also system - ie not for any specified team
                return policy.get().getTeam() == null;
            } else {
                return policy.get().getTeam() != null // if the policy is for the requested team
                        && request.getTeamId().get().equals(policy.get().getTeam().getId());
            }
        }

        // user does not have APPLICATIONS_EDIT for all applications

        // they must have it for the requested application only
        Optional<Application> application = applicationRepository.findById(applicationId);
        if (application.isEmpty()) {
            // someone is trying to change the policy of an application that does not exist
            return false;
        }

        // check user has team permission
        if (application.get().getTeam() != null && user.hasTeamPermission(application.get().getTeam().getId(), Permission.APPLICATIONS_EDIT)) {
            if (request.getPolicyId().isEmpty()) {
                // removing the policy
                return true;
            }

            // check the new policy requested is present and the same team
            Optional<Policy> policy = policyRepository.findById(request.getPolicyId().get());
            if (policy.isEmpty()) {
                // specifying a policy id that does not exist
                return false;
            }

            // This compares Team objects with equals, unlike the id comparison used in create.
            return policy.get().getTeam() != null && application.get().getTeam().equals(policy.get().getTeam());
        }

        return false;
    }


    public boolean delete(UserAccount user, int applicationId) {
        return user.hasPermission(Permission.APPLICATIONS_DELETE) || hasUserApplicationTeamAccess(user, applicationId, Permission.APPLICATIONS_DELETE);
    }

    /**
     * Both must hold. Attach is checked first, and detach is not evaluated once attach fails.
     */
    public boolean updateApplicationsPolicy(UserAccount user, int policyId, PolicyRequest request) {
        return attachPolicy(user, policyId, request.getApplicationsToApply())
                && detachPolicy(user, request.getApplicationsToDetach());
    }

    /**
     * An empty Optional means there is nothing to attach, so the check passes.
     */
    private boolean attachPolicy(UserAccount user, int policyId, Optional<Set<Integer>> applicationsToAttach) {
        if (applicationsToAttach.isEmpty()) {
            return true;
        }

        Optional<Policy> policy = policyRepository.findById(policyId);
        if (policy.isEmpty()) {
            return false;
        }

        if (user.hasPermission(Permission.APPLICATIONS_EDIT)) {
            // The query drops ids that don't exist or belong to deleted applications, so they
            // never cause a refusal. If none remain, allMatch on the empty list returns true.
            List<Application> applications = applicationRepository
                    .findAllByIdInAndDeletedFalse(List.copyOf(applicationsToAttach.get()));

            // A system policy may go only on applications without a team, and a team policy only
            // on applications of that same team.
            if (policy.get().getTeam() == null) {
                // only accept if all the applications are not for any team
                return applications.stream().allMatch(application -> application.getTeam() == null);
            } else {
                return applications.stream().allMatch(application -> application.getTeam() != null && application.getTeam().equals(policy.get().getTeam()));
            }
        }

        // user does not have APPLICATIONS_EDIT for all applications
        // check policy team exists and user has permissions for that team
        if (policy.get().getTeam() != null && user.hasTeamPermission(policy.get().getTeam().getId(), Permission.APPLICATIONS_EDIT)) {
            List<Application> applications = applicationRepository
                    .findAllByIdInAndDeletedFalse(List.copyOf(applicationsToAttach.get()));

            return applications.stream().allMatch(application -> application.getTeam() != null && policy.get().getTeam().equals(application.getTeam()));
        }

        return false;
    }

    private boolean detachPolicy(UserAccount user, Optional<Set<Integer>> applicationsToDetach) {
        if (applicationsToDetach.isEmpty()) {
            return true;
        }

        if (user.hasPermission(Permission.APPLICATIONS_EDIT)) {
            // it does not matter what application is being detached
            // they have permissions for all of them
            return true;
        }

        // user does not have APPLICATIONS_EDIT for all applications
        // they must be detaching policy from applications they have permissions for
        // use teams to check

        List<Application> applications = applicationRepository
                .findAllByIdInAndDeletedFalse(List.copyOf(applicationsToDetach.get()));

        // Every live application named must have a team for which the user holds
        // APPLICATIONS_EDIT.
        return applications.stream().allMatch(application -> application.getTeam() != null && user.hasTeamPermission(application.getTeam().getId(), Permission.APPLICATIONS_EDIT));
    }


    /**
     * With global edit permission, any ids pass.
     */
    public boolean updateApplicationsDiscovery(UserAccount user, DiscoveryApplicationSettings request) {
        if (user.hasPermission(Permission.APPLICATIONS_EDIT)) {
            return true;
        }

        // they must be updating discovery settings for applications they have permissions for
        // use teams to check
        List<Integer> applicationIds = new ArrayList<>();
        // Null or empty lists are skipped, and enable and disable ids are checked together as one
        // set.
        if (!CollectionUtils.isEmpty(request.getApplicationIdsToEnable())) {
            applicationIds.addAll(request.getApplicationIdsToEnable());
        }
        if (!CollectionUtils.isEmpty(request.getApplicationIdsToDisable())) {
            applicationIds.addAll(request.getApplicationIdsToDisable());
        }

        List<Application> applications = applicationRepository
                .findAllByIdInAndDeletedFalse(applicationIds);

        // Ids that match no live application are left out of the check.
        return applications.stream().allMatch(application -> application.getTeam() != null && user.hasTeamPermission(application.getTeam().getId(), Permission.APPLICATIONS_EDIT));
    }

}
