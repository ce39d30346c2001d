/*
 * Pulls the token out of an Authorization header value, or returns empty when the header is absent
 * or is not a Bearer header.
 */
package portal.core.auth;

import java.util.Optional;

/**
 * Extracts the JWT from a "Bearer" Authorization header
 */
public class JwtHeaderTokenExtractor {

    private static final String BEARER_PREFIX = "Bearer ";

    public Optional<String> extract(String header) {
        if (header == null || !header.startsWith(BEARER_PREFIX)) {
            return Optional.empty();
        }
        // The prefix match is case-sensitive and needs exactly one space; for example "Bearer  abc
        // " yields "abc" after the trim.
        return Optional.of(header.substring(BEARER_PREFIX.length()).trim());
    }
}
