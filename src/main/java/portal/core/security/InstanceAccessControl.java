package portal.core.security;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import portal.domain.application.Application;
import portal.domain.application.ApplicationRepository;
import portal.domain.application.AssignInstancesRequest;
import portal.domain.instance.Instance;
import portal.domain.instance.InstanceFilter;
import portal.domain.instance.InstanceRepository;
import portal.domain.useraccount.Permission;
import portal.domain.useraccount.UserAccount;

/**
 * Check access permissions for instance resource. The following 
 * permission levels are supported:
 *
 * <ul>
 *     <li>
 *         An Org user can access and view Instances on any team within the Org when they have the VIEW_AGENTS
 *         permission. Note that if an Org user in addition to the Org permissions that give access is also
 *         assigned to a team, they will have access for this team too.
 *     </li>
 *     <li>
 *         An Org user can access and view Instances of a team when they are assigned to the team and have VIEW_AGENTS
 *         permission to this team (through an assigned role).
 *     </li>
 *     <li>
 *         An Org user can edit Instances of a team when they are assigned to the team and have EDIT_AGENTS
 *         permission to this team (through an assigned role).
 *     </li>
 * </ul>
 *
 * @see UserAccount
 * @see Permission
 */
@Component("instanceAccess")
public class InstanceAccessControl
{
    @Autowired private InstanceRepository instanceRepository;
    @Autowired private ApplicationRepository applicationRepository;

    /**
     * Works on an instance that is already loaded, so it reads the application and team directly
     * with no lookup. An instance with no application is visible to every user. One whose
     * application has no team is visible only with the org-wide permission.
     */
    public boolean postFilter(UserAccount user, Instance instance)
    {
        // If the user has the org permission to view all Instances, then they can view any Instance
        if (user.hasPermission(Permission.AGENTS_VIEW))
        {
            return true;
        }

        // If instance does not have an application, view will be granted
        if (instance.getApplication() == null)
        {
            return true;
        }

        // Verify that the  user is associated with the Team that owns this App
        return instance.getApplication().getTeam() != null
               && user.hasTeamPermission(instance.getApplication().getTeam().getId(), Permission.AGENTS_VIEW);
    }

    public boolean view(UserAccount user, int instanceId)
    {
        return user.hasPermission(Permission.AGENTS_VIEW)
               || hasUserInstanceTeamAccess(user, instanceId, Permission.AGENTS_VIEW);
    }

    /**
     * Shared team check for view, edit and delete. An instance with no application passes for any
     * requested permission. An application without a team always fails, because there is no team
     * to hold the permission.
     */
    private boolean hasUserInstanceTeamAccess(UserAccount user, int instanceId, Permission permission)
    {
        final Optional<Instance> instance = instanceRepository.findByIdWithApplicationAndTeam(instanceId);

        if (instance.isEmpty())
        {
            return false; // if instance is not found, the user should fail with 403 (not 404)
        }

        return instance.get().getApplication() == null ||
               (instance.get().getApplication().getTeam() != null &&
                user.hasTeamPermission(instance.get().getApplication().getTeam().getId(), permission));
    }

    public boolean delete(UserAccount user, int instanceId)
    {
        return user.hasPermission(Permission.AGENTS_DELETE)
               || hasUserInstanceTeamAccess(user, instanceId, Permission.AGENTS_DELETE);
    }

    /**
     * Checks that user has permission to delete all specified instances
     * @param user -- user account
     * @param instanceIds -- list of the instance ids
     * @return true if user has permission for the delete
     */
    public boolean delete(UserAccount user, List<Integer> instanceIds)
    {
        // The org permission skips the per-id lookups. Otherwise each id is loaded separately and
        // allMatch stops at the first denial. One unknown id denies the whole batch, and an empty
        // list is allowed.
        return user.hasPermission(Permission.AGENTS_DELETE)
               || instanceIds.stream().allMatch(instanceId -> hasUserInstanceTeamAccess(user, instanceId, Permission.AGENTS_DELETE));
    }

    /**
     * Checks that the user has permission for editing the instance:
     * - if the user has the edit permission for all the agents, that's enough.
     * - otherwise:
     * -- if applicationId is not supplied checks that user has team permission for the instance
     * -- if applicationId is supplied checks that user has team permission for the instance and
     * for the application
     * @param user -- user account
     * @param instanceId -- instance id
     * @param applicationId -- application id, it is not supplied for an update of instance properties that don't
     *                      have to do with application
     * @return true if the user has permission for editing the instance
     */
    public boolean edit(UserAccount user, int instanceId, Integer applicationId)
    {
        if (user.hasPermission(Permission.AGENTS_EDIT))
        {
            return true;
        }

        else if (applicationId == null)
        {
            return hasUserInstanceTeamAccess(user, instanceId, Permission.AGENTS_EDIT);
        }

        // From here the instance is being moved to another application, so both ends are checked.
        // The user needs AGENTS_EDIT on the team of the current application, if there is one, and
        // on the team of the target. For example, moving from a team 3 application to a team 5
        // application needs the permission on both 3 and 5.
        final Optional<Instance> instance = instanceRepository.findByIdWithApplicationAndTeam(instanceId);
        if (instance.isEmpty())
        {
            return false; // if instance is not found, the user should fail with 403 (not 404)
        }

        // An instance with no current application skips this check, and only the target
        // application decides.
        if (instance.get().getApplication() != null &&
            (instance.get().getApplication().getTeam() == null ||
             !user.hasTeamPermission(instance.get().getApplication().getTeam().getId(), Permission.AGENTS_EDIT)))
        {
            return false;
        }

        final Optional<Application> application = applicationRepository.findById(applicationId);
        if (application.isEmpty())
        {
            return false; // if application is not found, the user should fail with 403 (not 404)
        }

        return application.get().getTeam() != null &&
               user.hasTeamPermission(application.get().getTeam().getId(), Permission.AGENTS_EDIT);
    }

    /**
     * Checks that the user has permission for updating the agents of an application:
     * - if the user has the edit permission for all the agents, that's enough.
     * - otherwise:
     * -- checks that the user has permission for instances assigned as part of this update (not unassigned)
     * -- checks that the user has permission for application specified in the request param.
     * @param user -- user account
     * @param applicationId -- application id
     * @param request -- assign/unassign instances
     * @return true if the user has permission for editing the instance
     */
    public boolean updateAgentsApplication(UserAccount user, int applicationId, AssignInstancesRequest request)
    {
        if (user.hasPermission(Permission.AGENTS_EDIT))
        {
            return true;
        }

        // Only the ids being assigned are checked; ids being unassigned are not looked at here. A
        // null or empty assign list goes straight to the application check.
        if (!CollectionUtils.isEmpty(request.getAssign()))
        {
            final InstanceFilter filter = new InstanceFilter();
            filter.setInstanceIds(request.getAssign());
            // Deleted instances and ids that match nothing drop out of the result, so they never
            // cause a denial.
            filter.setDeleted(false);
            if (instanceRepository.findByFilter(filter).stream()
                    .anyMatch(instance -> instance.getApplication() != null &&
                            (instance.getApplication().getTeam() == null ||
                                    !user.hasTeamPermission(instance.getApplication().getTeam().getId(), Permission.AGENTS_EDIT))))
            {
                return false;
            }
        }

        // The target application must exist and belong to a team where the user holds AGENTS_EDIT,
        // even when every assigned instance passed.
        final Optional<Application> application = applicationRepository.findById(applicationId);
        if (application.isEmpty())
        {
            return false;
        }

        return application.get().getTeam() != null &&
               user.hasTeamPermission(application.get().getTeam().getId(), Permission.AGENTS_EDIT);
    }

}
