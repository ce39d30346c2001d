/*
 * Spring Data repository whose derived query finds a key by its public id only while the key is
 * enabled, and returns empty otherwise.
 */
package portal.domain.accesskey;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AccessKeyRepository extends JpaRepository<AccessKey, Integer> {

    Optional<AccessKey> findByKeyIdAndEnabledTrue(String keyId);
}
