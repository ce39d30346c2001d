package portal.domain.userpassword;

import java.util.List;

import org.springframework.data.domain.Limit;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Newest first relies on sequence ids growing in insert order. The Limit caps how many rows are
 * read.
 */
@Repository
public interface PasswordHistoryRepository extends JpaRepository<PasswordHistory, Integer> {

    /**
     * The most recent previous passwords of a user, newest first.
     */
    List<PasswordHistory> findByUserAccountIdOrderByIdDesc(Integer userAccountId, Limit limit);
}
