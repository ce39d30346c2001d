package portal.core.security;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import portal.domain.policy.Policy;
import portal.domain.policy.PolicyRepository;
import portal.domain.policy.PolicyRequest;
import portal.domain.useraccount.Permission;
import portal.domain.useraccount.UserAccount;

/**
 * Check access permissions for the policy resources. The following 
 * permission levels are supported:
 *
 * <ul>
 *     <li>
 *         An Org user can access and view policies on any team when they have the VIEW_POLICIES
 *         permission. In addition, the user can access policies of a team when the team is assigned to them.
 *     </li>
 *     <li>
 *         An Org user can edit policies on any team when they have the EDIT_POLICIES
 *         permission. In addition, the user can edit policies of a team when the team is assigned to them.
 *         Note that if an Org user in addition to the Org permissions that give access is also assigned to a
 *         team, they will have access for this team too.
 *     </li>
 * </ul>
 *
 * @see UserAccount
 * @see Permission
 */
@Component("policyAccess")
public class PolicyAccessControl
{
    private static final Logger LOG = LoggerFactory.getLogger(PolicyAccessControl.class);
    @Autowired private PolicyRepository policyRepository;

    /**
     * Only the team id in the request is checked. A request without a team id can be created only
     * with the org-wide POLICIES_CREATE permission.
     */
    public boolean create(UserAccount user, PolicyRequest policyRequest)
    {
        // If the user has the org permission to create all policies, then they can create any policy in any team
        if (user.hasPermission(Permission.POLICIES_CREATE))
        {
            LOG.debug("Policy create allowed for {} based on Org permission", user);
            return true;
        }

        // If user is team member and has team permission, they can create
        else if (policyRequest.getTeamId().isPresent() &&
            user.hasTeamPermission(policyRequest.getTeamId().get(), Permission.POLICIES_CREATE))
        {
            LOG.debug("Policy create allowed for {} on Team {}", user, policyRequest.getTeamId().orElse(null));
            return true;
        }

        LOG.debug("Policy create denied for {} on Team {}", user, policyRequest.getTeamId().orElse(null));
        return false;
    }

    /**
     * Unlike instances, a policy with no team is hidden from everyone who lacks the org-wide view
     * permission.
     */
    public boolean postFilter(UserAccount user, Policy policy)
    {
        // If the user has the org permission to view all Policies, then they can view any Policy in any team
        if (user.hasPermission(Permission.POLICIES_VIEW))
        {
            return true;
        }

        // The policy has to belong to a team in order for the user to get access
        if (policy.getTeam() == null)
        {
            return false;
        }

        // Verify that this user is associated with the Team that owns this Policy
        return user.hasTeamPermission(policy.getTeam().getId(), Permission.POLICIES_VIEW);
    }

    public boolean view(UserAccount user, int policyId)
    {
        return user.hasPermission(Permission.POLICIES_VIEW)
               || hasUserPolicyTeamAccess(user, policyId, Permission.POLICIES_VIEW);
    }

    /**
     * Shared team check for view, edit, delete and the ARMR actions. A missing policy, or a policy
     * without a team, always denies. Callers test the org permission first, so the query runs only
     * when that fails.
     */
    private boolean hasUserPolicyTeamAccess(UserAccount user, int policyId, Permission permission)
    {
        final Optional<Policy> policy = policyRepository.findById(policyId);

    	if (policy.isEmpty())
        {
            return false; // if policy is not found, the user should fail with 403 (not 404)
        }

        return policy.get().getTeam() != null &&
                user.hasTeamPermission(policy.get().getTeam().getId(), permission);
    }

    public boolean edit(UserAccount user, int policyId)
    {
        return user.hasPermission(Permission.POLICIES_EDIT)
               || hasUserPolicyTeamAccess(user, policyId, Permission.POLICIES_EDIT);
    }

    public boolean delete(UserAccount user, int policyId)
    {
        return user.hasPermission(Permission.POLICIES_DELETE)
               || hasUserPolicyTeamAccess(user, policyId, Permission.POLICIES_DELETE);
    }

    /**
     * ARMR actions use their own permissions, checked against the team that owns the policy.
     * Holding POLICIES_EDIT alone does not grant them.
     */
    public boolean createArmr(UserAccount user, int policyId) 
    {
        return user.hasPermission(Permission.POLICIES_ARMR_CREATE)
               || hasUserPolicyTeamAccess(user, policyId, Permission.POLICIES_ARMR_CREATE);
    }

    public boolean editArmr(UserAccount user, int policyId)
    {
        return user.hasPermission(Permission.POLICIES_ARMR_EDIT)
               || hasUserPolicyTeamAccess(user, policyId, Permission.POLICIES_ARMR_EDIT);
    }

    public boolean deleteArmr(UserAccount user, int policyId)
    {
        return user.hasPermission(Permission.POLICIES_ARMR_DELETE)
               || hasUserPolicyTeamAccess(user, policyId, Permission.POLICIES_ARMR_DELETE);
    }

}
