/*
 * Spring Data repository for Application. Query methods are derived from their names, and the
 * Querydsl filter comes from ApplicationRepositoryCustom.
 */
package portal.domain.application;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ApplicationRepository extends JpaRepository<Application, Integer>, ApplicationRepositoryCustom {

    @Override
    Optional<Application> findById(Integer id);

    /**
     * Matches the key only when the application's appKeyEnabled flag is true; a disabled key finds
     * nothing.
     */
    Optional<Application> findByApplicationKeyAndAppKeyEnabledTrue(String applicationKey);

    List<Application> findAllByIdInAndDeletedFalse(List<Integer> applicationIds);
    
    /**
     * Compares names case-insensitively among non-deleted rows and returns at most one match.
     */
    Optional<Application> findTopByNameIgnoreCaseAndDeletedFalse(String name);

    Set<Application> findAllByDeletedFalseAndPurgeIntervalInHoursNotNull();
}
