/*
 * Manages SAML identity provider records and hands them to clients as signed JWT tokens instead of
 * raw ids. Each token carries the provider id as subject and the current tenant as the oid claim,
 * is signed with an HMAC key from configuration, and has its dots replaced by a fixed string.
 * Token lookup reverses the replacement, verifies the signature, switches to the tenant in the
 * claim and then loads the provider. Creation rejects duplicate names and metadata that cannot be
 * parsed.
 */
package portal.domain.saml;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.saml2.Saml2Exception;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrations;
import org.springframework.stereotype.Service;

import portal.core.auth.DecodedJwt;
import portal.core.exception.DuplicatedEntityException;
import portal.core.exception.ErrorCode;
import portal.domain.BaseCrudService;
import portal.domain.UserActionLogger;
import portal.domain.multitenancy.MultiTenancyService;
import portal.domain.multitenancy.TenantIdentifierResolver;

@Service
public class SamlProviderService extends BaseCrudService<SamlProvider, SamlProviderRequest, SamlProviderRepository> {

    private static final Logger LOG = LoggerFactory.getLogger(SamlProviderService.class);

    /**
     * Each dot in a compact JWT is replaced by this string when tokens are issued and restored
     * before parsing.
     */
    private static final String TOKEN_SEPARATOR_REPLACEMENT = "9xq";

    private static final String TOKEN_SEPARATOR = ".";

    @Autowired
    private UserActionLogger<SamlProvider> logger;

    @Autowired
    private TenantIdentifierResolver tenantIdentifierResolver;

    @Autowired
    private MultiTenancyService multiTenancyService;

    private final SecretKey secretKey;

    @Autowired
    SamlProviderService(@Value("${portal.security.authentication.saml.secret:#{null}}")
                        String secret) {
        this.secretKey = secret!=null ? Keys.hmacShaKeyFor(Decoders.BASE64.decode(secret)) : null;
    }

    public List<SamlProvider> loadAll() {
        List<SamlProvider> providers = repository.findAll();
        // Tokens are built under the tenant current at call time, so every listed provider's token
        // embeds that tenant.
        providers.forEach(provider -> provider.setToken(obfuscatedProvider(provider)));

        return providers;
    }

    public SamlProvider create(SamlProviderRequest request) {
        // Name uniqueness is case-insensitive: an existing 'Main' blocks a new 'MAIN'.
        if (repository.findOneByNameIgnoreCase(request.getName()).isPresent()) {
            throw new DuplicatedEntityException(ErrorCode.DUPLICATED_SAML_PROVIDER, String.format("A %s with the name '%s' already exists.", "SAML provider", request.getName()));
        }

        // Parsing into relying party registrations only validates the metadata; the result is
        // discarded, and parse or read failures become IllegalArgumentException.
        try (InputStream source = new ByteArrayInputStream(request.getMetadata().getBytes())) {
            RelyingPartyRegistrations.fromMetadata(source);
        } catch (Saml2Exception | IOException ex) {
            throw new IllegalArgumentException("Invalid IdP metadata", ex);
        }

        SamlProvider saved = repository.save(new SamlProvider(request));

        logger.logEntityCreated(LOG, saved);
        // Set after saving, since the token's subject is the saved entity's id.
        saved.setToken(obfuscatedProvider(saved));
        return saved;
    }

    @Override
    protected void updateFields(SamlProvider existing, SamlProviderRequest request) {
        // On update only the enabled flag changes; name and metadata in the request are ignored,
        // so the name and metadata checks from create are not repeated.
        existing.setEnabled(request.isEnabled());
    }

    public List<String> samlProviders() {
        // Only enabled providers get tokens here, while loadAll covers every provider.
        List<SamlProvider> providers = repository.findAllByEnabledTrue();
        return providers.stream()
                .map(this::obfuscatedProvider)
                .collect(Collectors.toList());
    }

    private String obfuscatedProvider(SamlProvider provider) {
        JwtBuilder jwtBuilder = Jwts.builder().subject(provider.getId().toString())
                .claim("oid", tenantIdentifierResolver.resolveCurrentTenantIdentifier())
                .signWith(secretKey);

        // Example: a compact token header.payload.signature becomes header9xqpayload9xqsignature.
        return jwtBuilder.compact().replace(TOKEN_SEPARATOR, TOKEN_SEPARATOR_REPLACEMENT);
    }

    public Optional<SamlProvider> findByObfuscatedToken(String token) {
        try {
            final DecodedJwt decodedJwt = new DecodedJwt(Jwts.parser().verifyWith(secretKey).build().parseSignedClaims(token.replace(TOKEN_SEPARATOR_REPLACEMENT, TOKEN_SEPARATOR)).getPayload());
            // The tenant is switched from the token's claim before the lookup, so findById runs
            // against that tenant.
            multiTenancyService.setTenantByTenantIdStr(Optional.of(decodedJwt.getTenantId()));
            return repository.findById(Integer.valueOf(decodedJwt.getClaims().getSubject()));
        } catch (Exception ex) {
            LOG.warn("Unable to parse provided obfuscated SAML token", ex);
            return Optional.empty();
        }
    }

}
