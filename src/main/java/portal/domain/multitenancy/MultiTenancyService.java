/*
 * Binds a caller's tenant to the current thread when multitenancy is on, unbinds it, and exposes
 * the mode flag and the schema-based tenant list. The tenant stays in TenantContext for that
 * thread until clearTenant is called there.
 */
package portal.domain.multitenancy;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Service;

@Service
public class MultiTenancyService {

    @Value("${portal.multitenancy.enabled}")
    boolean isMultiTenantMode;

    @Autowired
    private MultiTenancyRepository multiTenancyRepository;

    public void setTenantByTenantIdStr(Optional<String> tenantId) {
        if (!isMultiTenantMode) {
            return;
        }
        // In multi-tenant mode a missing tenant counts as a failed login and gets only the generic
        // message.
        if (tenantId.isEmpty()) {
            throw new BadCredentialsException("Bad credentials");
        } else {
            TenantContext.setTenantId(tenantId.get());
        }
    }

    public void clearTenant() {
        TenantContext.clear();
    }

    public boolean isMultiTenantMode() {
        return isMultiTenantMode;
    }

    public List<String> getAllTenantIds() {
        return multiTenancyRepository.getAllTenantIds();
    }
}
