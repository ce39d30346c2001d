/*
 * Spring Data repository for teams keyed by Integer id, with a case-insensitive name lookup for
 * duplicate checks.
 */
package portal.domain.team;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TeamRepository extends JpaRepository<Team, Integer> {

    Optional<Team> findOneByNameIgnoreCase(String name);
}
