/*
 * Answers yes/no access questions about agent access keys, as the bean named accessKeyAccess. Each
 * check first grants access on the user's global permission. Otherwise it falls back to the same
 * permission held within the key's team, so keys with no team are reachable only through the
 * global permission.
 */
package portal.core.security;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import portal.domain.accesskey.AccessKey;
import portal.domain.accesskey.AccessKeyRepository;
import portal.domain.accesskey.AccessKeyRequest;
import portal.domain.useraccount.Permission;
import portal.domain.useraccount.UserAccount;

@Component("accessKeyAccess")
public class AccessKeyAccessControl {

    @Autowired
    private AccessKeyRepository accessKeyRepository;

    public boolean create(UserAccount user, AccessKeyRequest request) {
        if (user.hasPermission(Permission.AGENTS_CREDENTIALS_CREATE)) {
            return true;
        }

        // Without the global permission, creation is allowed only when the request names a team
        // and the user holds the create permission in that team.
        return request.getTeamId().isPresent() && user.hasTeamPermission(request.getTeamId().get(), Permission.AGENTS_CREDENTIALS_CREATE);
    }

    /**
     * Works on a key that is already loaded, so unlike view it does no repository lookup.
     */
    public boolean postFilter(UserAccount user, AccessKey accessKey) {
        if (user.hasPermission(Permission.AGENTS_CREDENTIALS_VIEW)) {
            return true;
        }

        return accessKey.getTeam() != null && user.hasTeamPermission(accessKey.getTeam().getId(), Permission.AGENTS_CREDENTIALS_VIEW);
    }

    public boolean view(UserAccount user, int accessKeyId) {
        return user.hasPermission(Permission.AGENTS_CREDENTIALS_VIEW) || hasUserTeamAccess(user, accessKeyId, Permission.AGENTS_CREDENTIALS_VIEW);
    }

    private boolean hasUserTeamAccess(UserAccount user, int accessKeyId, Permission permission) {
        // An unknown id yields false rather than an error, so view, edit and delete simply deny
        // it.
        Optional<AccessKey> accessKey = accessKeyRepository.findById(accessKeyId);

        if (accessKey.isEmpty()) {
            return false;
        }

        return accessKey.get().getTeam() != null && user.hasTeamPermission(accessKey.get().getTeam().getId(), permission);
    }

    public boolean edit(UserAccount user, int accessKeyId) {
        return user.hasPermission(Permission.AGENTS_CREDENTIALS_EDIT) || hasUserTeamAccess(user, accessKeyId, Permission.AGENTS_CREDENTIALS_EDIT);
    }

    public boolean delete(UserAccount user, int accessKeyId) {
        return user.hasPermission(Permission.AGENTS_CREDENTIALS_DELETE) || hasUserTeamAccess(user, accessKeyId, Permission.AGENTS_CREDENTIALS_DELETE);
    }
}
