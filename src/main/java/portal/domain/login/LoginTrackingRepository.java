/*
 * Derived query returning one user's attempts strictly newer than the given time. The caller's
 * Pageable decides the ordering and how many rows come back.
 */
package portal.domain.login;

import java.time.ZonedDateTime;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LoginTrackingRepository extends JpaRepository<LoginTracking, Integer> {
    List<LoginTracking> findByUsernameAndLoginAttemptDateGreaterThan(
        String username,
        ZonedDateTime loginAttemptDate,
        Pageable pageable
    );
}
