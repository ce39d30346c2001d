/*
 * Lists the names of the PostgreSQL database's non-system schemas, which MultiTenancyService
 * returns as tenant ids.
 */
package portal.domain.multitenancy;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class MultiTenancyRepository {

    @Autowired
    private EntityManager entityManager;

    public List<String> getAllTenantIds() {
        // Native SQL against pg_catalog, so this only runs on PostgreSQL; information_schema and
        // names matching the pg_% pattern are left out.
        Query query = entityManager.createNativeQuery(
                "select nspname from pg_catalog.pg_namespace" +
                        " where nspname not like 'pg_%'" +
                        " and nspname <> 'information_schema'"
        );
        return query.getResultList();
    }
}
