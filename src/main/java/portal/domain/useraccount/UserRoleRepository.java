/*
 * Spring Data repository giving standard CRUD for UserRole by integer id.
 */
package portal.domain.useraccount;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserRoleRepository extends JpaRepository<UserRole, Integer> {
}
