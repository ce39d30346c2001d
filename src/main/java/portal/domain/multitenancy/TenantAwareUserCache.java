/*
 * Spring Security user cache whose keys are prefixed with the tenant resolved at each call. The
 * same username under two tenants therefore gives two separate entries, and gets, puts and
 * evictions use whichever tenant is current when they run.
 */
package portal.domain.multitenancy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.cache.Cache;
import org.springframework.security.core.userdetails.UserCache;
import org.springframework.security.core.userdetails.UserDetails;

import portal.domain.useraccount.UserAccount;

public class TenantAwareUserCache implements UserCache {

    private static final Log LOG = LogFactory.getLog(TenantAwareUserCache.class);

    private final Cache cache;
    private final TenantIdentifierResolver tenantIdentifierResolver;

    public TenantAwareUserCache(Cache cache, TenantIdentifierResolver tenantIdentifierResolver) {
        this.cache = cache;
        this.tenantIdentifierResolver = tenantIdentifierResolver;
    }

    @Override
    public UserDetails getUserFromCache(String username) {
        String cacheKey = tenantCacheKey(username);
        // A null username gives a null key and counts as a miss without reading the cache.
        Cache.ValueWrapper element = (cacheKey != null) ? cache.get(cacheKey) : null;

        LOG.trace("Cache hit: " + (element != null) + "; cacheKey: " + cacheKey);
        return element != null ? (UserDetails) element.get() : null;
    }

    @Override
    public void putUserInCache(UserDetails userDetails) {
        // Only agent accounts are stored, so getUserFromCache returns null for every other
        // account. The cast expects each UserDetails passed in to be a UserAccount.
        if (((UserAccount) userDetails).isAgent()) {
            String cacheKey = tenantCacheKey(userDetails.getUsername());
            LOG.trace("Cache put: " + cacheKey);
            cache.put(cacheKey, userDetails);
        }
    }

    @Override
    public void removeUserFromCache(String username) {
        String cacheKey = tenantCacheKey(username);
        LOG.trace("Cache evict: " + cacheKey);
        cache.evict(cacheKey);
    }

    private String tenantCacheKey(String username) {
        // Tenant id, a colon, then the username: tenant "t1" and user "user1" give "t1:user1".
        return (username == null) ? null :
                tenantIdentifierResolver.resolveCurrentTenantIdentifier() + ":" + username;
    }
}
