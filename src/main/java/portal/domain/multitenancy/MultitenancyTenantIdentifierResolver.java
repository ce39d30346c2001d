/*
 * Only when portal.multitenancy.enabled is "true", this bean adds itself to Hibernate's settings
 * as the current-tenant resolver, so Hibernate asks the inherited resolveCurrentTenantIdentifier
 * which tenant each session belongs to.
 */
package portal.domain.multitenancy;

import java.util.Map;

import org.hibernate.cfg.AvailableSettings;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.orm.jpa.HibernatePropertiesCustomizer;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "portal.multitenancy.enabled", havingValue = "true")
public class MultitenancyTenantIdentifierResolver extends TenantIdentifierResolver 
        implements HibernatePropertiesCustomizer {

    @Override
    public void customize(Map<String, Object> hibernateProperties) {
        hibernateProperties.put(AvailableSettings.MULTI_TENANT_IDENTIFIER_RESOLVER, this);
    }
}
