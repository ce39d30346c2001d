/*
 * Spring Data repository whose derived queries read rule summaries by mod or id. They skip
 * soft-deleted rows and, where the method name says so, disabled ones.
 */
package portal.domain.rule;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ArmrRuleRepository extends JpaRepository<ArmrRuleSummary, Integer> {
  List<ArmrRuleSummary> findAllByModIdAndDeletedFalse(Integer modId);

  Optional<ArmrRuleSummary> findByIdAndDeletedFalse(Integer id);

  List<ArmrRuleSummary> findAllByModIdAndDeletedFalseAndEnabledTrue(Integer modId);

  List<ArmrRuleSummary> findAllByIdInAndDeletedFalseAndEnabledTrue(Set<Integer> ids);
}
