/*
 * Holds the current thread's tenant id and copies it into the logging MDC under "orgId". Because
 * it is an InheritableThreadLocal, threads this thread creates after setTenantId start with the
 * same value.
 */
package portal.domain.multitenancy;

import org.slf4j.MDC;

final class TenantContext {
    private TenantContext() { }

    private static final InheritableThreadLocal<String> CURRENT_TENANT = new InheritableThreadLocal<>();

    static void setTenantId(String tenantId) {
        CURRENT_TENANT.set(tenantId);
        MDC.put("orgId", tenantId);
    }

    static String getTenantId() {
        return CURRENT_TENANT.get();
    }

    /**
     * Removes both the value and the log key, so a reused thread does not carry this tenant into
     * its next task.
     */
    static void clear() {
        CURRENT_TENANT.remove();
        MDC.remove("orgId");
    }

    static boolean isTenantIdSet() {
        return (getTenantId() != null);
    }
}
