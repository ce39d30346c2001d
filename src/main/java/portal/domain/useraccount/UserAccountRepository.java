/*
 * Spring Data repository for UserAccount with queries derived from method names. Every finder
 * skips soft-deleted rows. Those ending in InstanceIdIsNull also skip agent accounts.
 */
package portal.domain.useraccount;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserAccountRepository extends JpaRepository<UserAccount, Integer> {

    /**
     * Ignores case, so a lookup for "Alice" finds the account stored as "alice".
     */
    Optional<UserAccount> findByUsernameIgnoreCaseAndDeletedFalse(String username);

    Optional<UserAccount> findByEmailIgnoreCaseAndDeletedFalse(String email);

    Optional<UserAccount> findByIdAndDeletedFalseAndInstanceIdIsNull(Integer id);

    List<UserAccount> findAllByDeletedFalseAndInstanceIdIsNull();

    /**
     * Follows teamRoles to the team's id, returning the live non-agent members of that team.
     */
    List<UserAccount> findUserAccountsByTeamRolesTeamIdAndDeletedFalseAndInstanceIdIsNull(Integer teamId);
}
