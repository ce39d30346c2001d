package portal.domain.accesskey;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class AccessKeyService {

    @Autowired
    private AccessKeyRepository accessKeyRepository;

    /**
     * The enabled access key with this public key id, used to check signed agent requests.
     */
    public Optional<AccessKey> findActiveAccessKey(String keyId) {
        // A null key id returns empty without querying. The class-level read-only transaction
        // covers the lookup.
        return keyId == null ? Optional.empty() : accessKeyRepository.findByKeyIdAndEnabledTrue(keyId);
    }
}
