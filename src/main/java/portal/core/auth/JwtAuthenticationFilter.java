/*
 * Authenticates each request from the bearer token in the Authorization header before the rest of
 * the chain runs. The extracted token is handed to JwtAuthenticationService, and the resulting
 * session is stored in the SecurityContext. Requests with no extractable token, or matching the
 * listed login, refresh and password-flow endpoints, pass through without authentication. A failed
 * authentication is answered with an empty 401 JSON response.
 */
package portal.core.auth;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

public class JwtAuthenticationFilter extends OncePerRequestFilter {

    /**
     * Endpoints listed without a method match every HTTP method; the others match only the given
     * one, so for example a GET to the login path is not excluded.
     */
    private static final OrRequestMatcher EXCLUDE_REQUEST_MATCHER = new OrRequestMatcher(new RequestMatcher[] {
            new AntPathRequestMatcher("/api/auth/login", HttpMethod.POST.name()),
            new AntPathRequestMatcher("/api/auth/login/options", HttpMethod.POST.name()),
            new AntPathRequestMatcher("/api/auth/refresh", HttpMethod.POST.name()),
            new AntPathRequestMatcher("/api/system-settings/ui-config", HttpMethod.GET.name()),
            new AntPathRequestMatcher("/api/email-subscription", HttpMethod.PUT.name()),
            new AntPathRequestMatcher("/api/users/me/invalid-password/**"),
            new AntPathRequestMatcher("/api/users/me/forgotten-password"),
            new AntPathRequestMatcher("/api/users/me/reset-password/**"),
            new AntPathRequestMatcher("/api/users/me/create-password/**"),
            new AntPathRequestMatcher("/api/users/me/unlock/**", HttpMethod.PUT.name())
    });

    private final JwtAuthenticationService jwtAuthenticationService;
    private final JwtHeaderTokenExtractor tokenExtractor;

    public JwtAuthenticationFilter(JwtAuthenticationService jwtAuthenticationService,
                                   JwtHeaderTokenExtractor tokenExtractor) {
        this.jwtAuthenticationService = jwtAuthenticationService;
        this.tokenExtractor = tokenExtractor;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String authorizationHeader = request.getHeader(HttpHeaders.AUTHORIZATION);
        Optional<String> jwtStr = tokenExtractor.extract(authorizationHeader);

        // A token on an excluded endpoint is ignored rather than rejected, so an expired token
        // cannot block login, refresh or password-reset calls.
        if (jwtStr.isPresent() && !isNonJWTAuthenticatedRequest(request)) {
            try {
                SecurityContextHolder.getContext().setAuthentication(jwtAuthenticationService.authenticate(jwtStr.get()));
            } catch (Exception authException) {
                // The output stream is closed before rethrowing, which commits the 401 status and
                // empty body before the exception propagates up the servlet container.
                response.setContentType(MediaType.APPLICATION_JSON_VALUE);
                response.setStatus(HttpStatus.UNAUTHORIZED.value());
                response.getOutputStream().close();
                throw authException;
            }
        }
        // Reached both with and without an authenticated context; later security rules decide what
        // an unauthenticated request may access.
        chain.doFilter(request, response);
    }

    boolean isNonJWTAuthenticatedRequest(HttpServletRequest request) {
        return EXCLUDE_REQUEST_MATCHER.matches(request);
    }
}
