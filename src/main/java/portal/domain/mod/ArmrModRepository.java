/*
 * Spring Data repository whose queries are derived from the method names, each limited to one
 * policy and filtered on the enabled and deleted flags.
 */
package portal.domain.mod;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;

import portal.domain.policy.Policy;

/**
 * Repository to perform CRUD operations for ArmrMod.
 *
 */
public interface ArmrModRepository extends JpaRepository<ArmrMod, Integer> {
    /**
     * The name match ignores case and skips soft-deleted mods; the result is empty when nothing
     * matches.
     */
    Optional<ArmrMod> findOneByNameIgnoreCaseAndDeletedFalseAndPolicyIdEquals(String name, int policyId);

    List<ArmrMod> findAllByIdInAndPolicyAndEnabledTrue(Set<Integer> ids, Policy policy);

    List<ArmrMod> findAllByPolicyIdAndEnabledTrueAndDeletedFalse(int policyId);

    List<ArmrMod> findAllByPolicyIdAndDeletedFalse(int policyId);
}
