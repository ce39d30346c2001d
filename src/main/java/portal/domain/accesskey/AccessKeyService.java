package portal.domain.accesskey;

import java.security.SecureRandom;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import portal.core.exception.ResourceNotFoundException;
import portal.domain.BaseCrudService;
import portal.domain.UserActionLogger;
import portal.domain.team.Team;
import portal.domain.team.TeamRepository;

@Service
@Transactional
public class AccessKeyService extends BaseCrudService<AccessKey, AccessKeyRequest, AccessKeyRepository> {

    private static final Logger LOG = LoggerFactory.getLogger(AccessKeyService.class);

    private final SecureRandom random = new SecureRandom();

    @Autowired
    private TeamRepository teamRepository;

    @Autowired
    private UserActionLogger<AccessKey> logger;

    /**
     * The enabled access key with this public key id, used to check signed agent requests.
     */
    public Optional<AccessKey> findActiveAccessKey(String keyId) {
        return keyId == null ? Optional.empty() : repository.findByKeyIdAndEnabledTrue(keyId);
    }

    public List<AccessKey> loadAll() {
        return repository.findAll();
    }

    /**
     * Creates a key with a random key id and secret. The returned entity holds the secret, to be shown once.
     */
    public AccessKey create(AccessKeyRequest request) {
        String keyId = "AK" + HexFormat.of().formatHex(randomBytes(9)).toUpperCase(Locale.ROOT);
        String secretKey = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(30));
        AccessKey accessKey = new AccessKey(keyId, secretKey, request.getDescription(), findTeam(request));
        if (request.getEnabled() != null) {
            accessKey.setEnabled(request.getEnabled());
        }
        AccessKey saved = repository.save(accessKey);
        logger.logEntityCreated(LOG, saved);
        return saved;
    }

    @Override
    protected void updateFields(AccessKey existing, AccessKeyRequest request) {
        existing.setDescription(request.getDescription());
        if (request.getEnabled() != null) {
            existing.setEnabled(request.getEnabled());
        }
        existing.setTeam(findTeam(request));
        existing.setLastUpdated(ZonedDateTime.now());
    }

    private Team findTeam(AccessKeyRequest request) {
        return request.getTeamId().map(teamId -> teamRepository.findById(teamId)
                .orElseThrow(() -> new ResourceNotFoundException(String.format("Team with id '%d' doesn't exist.", teamId))))
                .orElse(null);
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
