package portal.core.auth;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import portal.domain.multitenancy.TenantIdentifierResolver;
import portal.domain.systemsetting.SecuritySettings;
import portal.domain.systemsetting.SystemSettingService;
import portal.domain.useraccount.UserAccount;

@Service
public class JwtService {

    private static final String TOKEN_SEPARATOR_REPLACEMENT = "7kq";
    private static final String TOKEN_SEPARATOR = ".";
    private static final int MFA_TOKEN_EXPIRY_IN_MINUTES = 5;

    private final SecretKey secretKey;

    @Autowired
    private SystemSettingService settingsService;
    @Autowired
    private TenantIdentifierResolver tenantIdentifierResolver;
    @Value("${portal.security.jwt.issuer}")
    private String issuer;

    @Autowired
    JwtService(@Value("${portal.security.jwt.secret}") String secret) {
        // The configured secret is Base64 text; the decoded bytes become the HMAC key, and jjwt
        // refuses keys shorter than 256 bits.
        secretKey = Keys.hmacShaKeyFor(Decoders.BASE64.decode(secret));
    }

    public String mfaAccessTokenFor(UserAccount userAccount) {
        JwtBuilder jwtBuilder = Jwts.builder()
                .issuer(issuer)
                .issuedAt(new Date())
                .subject(userAccount.getId().toString())
                .claim("oid", tenantIdentifierResolver.resolveCurrentTenantIdentifier())
                .claim("uts", userAccount.getCreationDate().toInstant().toEpochMilli())
                .claim("mfa", true)
                .expiration(Date.from(LocalDateTime.now(ZoneOffset.UTC).plusMinutes(MFA_TOKEN_EXPIRY_IN_MINUTES).toInstant(ZoneOffset.UTC)))
                .signWith(secretKey);
        return jwtBuilder.compact();
    }

    public String accessTokenFor(UserAccount userAccount) {
        SecuritySettings settings = settingsService.loadSecuritySettings();
        // The absolute deadline is fixed at first issue: with an absolute period of 480 minutes, a
        // token issued at 09:00 UTC gets aex for 17:00 UTC in epoch seconds.
        long absoluteExpirationInSeconds = LocalDateTime.now(ZoneOffset.UTC).plusMinutes(settings.getAbsoluteTokenTimeoutPeriod()).toInstant(ZoneOffset.UTC).getEpochSecond();
        return accessTokenFor(userAccount, absoluteExpirationInSeconds);
    }

    /**
     * Callers can pass an earlier aex here so a reissued token keeps the original absolute
     * deadline instead of extending it.
     */
    public String accessTokenFor(UserAccount userAccount, long absoluteExpirationInSeconds) {
        SecuritySettings settings = settingsService.loadSecuritySettings();
        JwtBuilder jwtBuilder = Jwts.builder()
                .issuer(issuer)
                .issuedAt(new Date())
                .subject(userAccount.getId().toString())
                .claim("oid", tenantIdentifierResolver.resolveCurrentTenantIdentifier())
                .claim("aex", absoluteExpirationInSeconds)
                .claim("uts", userAccount.getCreationDate().toInstant().toEpochMilli())
                .expiration(Date.from(LocalDateTime.now(ZoneOffset.UTC).plusMinutes(settings.getIdleTokenTimeoutPeriod()).toInstant(ZoneOffset.UTC)))
                .signWith(secretKey);
        return jwtBuilder.compact();
    }

    public DecodedJwt decodeToken(String token) {
        // Verification checks the signature and issuer, and jjwt also rejects an expired exp,
        // throwing instead of returning claims.
        return new DecodedJwt(Jwts.parser().requireIssuer(issuer).verifyWith(secretKey).build().parseSignedClaims(token).getPayload());
    }

    public String refreshTokenFor(UserAccount userAccount) {
        SecuritySettings settings = settingsService.loadSecuritySettings();
        JwtBuilder jwtBuilder = Jwts.builder()
                .issuer(issuer)
                .issuedAt(new Date())
                .subject(userAccount.getId().toString())
                .claim("oid", tenantIdentifierResolver.resolveCurrentTenantIdentifier())
                .claim("uts", userAccount.getCreationDate().toInstant().toEpochMilli())
                .expiration(Date.from(LocalDateTime.now(ZoneOffset.UTC).plusMinutes(settings.getAbsoluteTokenTimeoutPeriod()).toInstant(ZoneOffset.UTC)))
                .signWith(secretKey);
        return jwtBuilder.compact();
    }

    public String obfuscatedTokenFor(UserAccount userAccount, TokenType tokenType) {
        JwtBuilder jwtBuilder = Jwts.builder()
                .issuer(issuer)
                .issuedAt(new Date())
                .expiration(Date.from(LocalDateTime.now(ZoneOffset.UTC).plus(tokenType.getValue(), tokenType.getUnit()).toInstant(ZoneOffset.UTC)))
                .subject(userAccount.getId().toString())
                .claim("oid", tenantIdentifierResolver.resolveCurrentTenantIdentifier())
                .claim("uts", userAccount.getCreationDate().toInstant().toEpochMilli())
                .claim("emt", tokenType)
                .signWith(secretKey);
        return jwtBuilder.compact().replace(TOKEN_SEPARATOR, TOKEN_SEPARATOR_REPLACEMENT);
    }

    public DecodedJwt decodeObfuscatedToken(String token) {
        return decodeToken(token.replace(TOKEN_SEPARATOR_REPLACEMENT, TOKEN_SEPARATOR));
    }
}
