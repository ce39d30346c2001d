/*
 * A Spring Data repository for activity records keyed by Integer id. JpaSpecificationExecutor adds
 * queries built from criteria Specifications.
 */
package portal.domain.report;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface ActivityRepository extends JpaRepository<ApplicationActivity, Integer>, JpaSpecificationExecutor<ApplicationActivity> {
}
