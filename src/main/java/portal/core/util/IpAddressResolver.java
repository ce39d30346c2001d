/*
 * Returns the client address, preferring the first X-Forwarded-For entry over the socket's remote
 * address.
 */
package portal.core.util;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

@Component
public class IpAddressResolver {

    private static final String FORWARDED_FOR_HEADER = "X-Forwarded-For";

    public String resolveIpAddress(HttpServletRequest request) {
        String forwardedFor = request.getHeader(FORWARDED_FOR_HEADER);
        if (forwardedFor != null && !forwardedFor.isBlank()) {
            return forwardedFor.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }
}
