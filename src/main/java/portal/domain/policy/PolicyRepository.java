/*
 * Spring Data repository for Policy entities. It replaces the default findById and findAll with
 * versions that use entity graphs, and adds a case-insensitive name lookup and a query that loads
 * the rules file.
 */
package portal.domain.policy;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface PolicyRepository extends JpaRepository<Policy, Integer> {
  @Override
  @EntityGraph(value = "policyWithApplicationsAndTeam", type = EntityGraph.EntityGraphType.FETCH)
  Optional<Policy> findById(Integer id);

  /**
   * Matches names regardless of case, e.g. "Prod" finds a stored "PROD".
   */
  Optional<Policy> findOneByNameIgnoreCase(String name);

  /**
   * LOAD graph adds the lazy rules file to the query while other attributes keep their mapped
   * fetch types.
   */
  @EntityGraph(value = "policyWithRulesFile", type = EntityGraph.EntityGraphType.LOAD)
  @Query("SELECT p FROM Policy p WHERE p.id = ?1")
  Optional<Policy> findByIdWithRulesFile(Integer id);

  @Override
  @EntityGraph(value = "policyWithApplicationsAndTeam", type = EntityGraph.EntityGraphType.FETCH)
  List<Policy> findAll();
}
