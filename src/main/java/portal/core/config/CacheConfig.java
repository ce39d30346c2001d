/*
 * Declares the Caffeine-backed caches. The primary manager creates caches on demand with no
 * expiry. Two single-cache managers each apply their own write expiry. A standalone CVE cache
 * expires entries on idle time, and the user-details cache is wrapped with the tenant resolver.
 */
package portal.core.config;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.security.core.userdetails.UserCache;

import portal.domain.multitenancy.TenantAwareUserCache;
import portal.domain.multitenancy.TenantIdentifierResolver;

@Configuration
@EnableCaching
public class CacheConfig {

    @Bean
    @Primary
    public CacheManager cacheManager() {
        // Marked primary, so cache annotations that name no cacheManager use it; its caches are
        // created on first use with no eviction settings.
        return new CaffeineCacheManager();
    }

    @Bean
    public CacheManager agentSettingsCacheManager() {
        // Naming the cache fixes this manager's cache set, so it does not create other cache names
        // on demand.
        CaffeineCacheManager cacheManager = new CaffeineCacheManager("agentSettingsCache");
        // Entries expire 30 seconds after they are written, so a changed setting is visible
        // through this cache within that time.
        cacheManager.setCaffeine(Caffeine.newBuilder().expireAfterWrite(Duration.ofSeconds(30)));
        return cacheManager;
    }

    @Bean
    public CacheManager notificationCacheManager() {
        CaffeineCacheManager cacheManager = new CaffeineCacheManager("notificationsCache");
        cacheManager.setCaffeine(Caffeine.newBuilder().expireAfterWrite(Duration.ofHours(1)));
        return cacheManager;
    }

    @Bean
    public Cache cveLookupCache() {
        // Expiry counts from the last access, so an entry read at least once a day never expires.
        return new CaffeineCache("cveLookupCache", Caffeine.newBuilder().expireAfterAccess(Duration.ofDays(1)).build());
    }

    @Bean
    public UserCache userCache(TenantIdentifierResolver tenantIdentifierResolver) {
        // The 10-minute write expiry bounds how long a changed account can still be served from
        // this cache.
        return new TenantAwareUserCache(new CaffeineCache("userCache",
                Caffeine.newBuilder().expireAfterWrite(Duration.ofMinutes(10)).build()), tenantIdentifierResolver);
    }
}
