/*
 * Wraps the verified claims of a parsed JWT and reads the custom claims this package writes:
 * tenant id, one-time token type, MFA flag and the account creation timestamp.
 */
package portal.core.auth;

import io.jsonwebtoken.Claims;

public class DecodedJwt {

    private final Claims claims;

    public DecodedJwt(Claims claims) {
        this.claims = claims;
    }

    public Claims getClaims() {
        return claims;
    }

    public String getTenantId() {
        return claims.get("oid", String.class);
    }

    public TokenType getTokenType() {
        String tokenTypeStr = claims.get("emt", String.class);
        if (tokenTypeStr != null) {
            // Throws IllegalArgumentException if the claim holds a name that is not a TokenType
            // constant.
            return TokenType.valueOf(tokenTypeStr);
        }
        return null;
    }

    public Integer getUserId() {
        return Integer.valueOf(claims.getSubject());
    }

    public boolean requiresMfa() {
        Boolean requiresMfa = claims.get("mfa", Boolean.class);
        if (requiresMfa != null) {
            return requiresMfa;
        }
        return false;
    }

    public long getUserSeed() {
        Long userSeed = claims.get("uts", Long.class);
        if (userSeed != null) {
            return userSeed;
        }
        // -1 marks an absent claim, so a missing claim fails the creation-timestamp comparison in
        // JwtAuthenticationService.
        return -1L;
    }
}
