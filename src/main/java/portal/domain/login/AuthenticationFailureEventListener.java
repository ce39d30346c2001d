package portal.domain.login;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent;
import org.springframework.stereotype.Component;

import portal.core.util.IpAddressResolver;

/**
 * Listen for AuthenticationFailureEvents and persist information
 * about the user login attempt.
 */
@Component
public class AuthenticationFailureEventListener
    implements ApplicationListener<AbstractAuthenticationFailureEvent>
{
    /**
     * Injected per bean, but every login event is handled on the request thread, so the field
     * lookups below run in that login's context.
     */
    @Autowired
    private LoginTrackingService loginTrackingService;

    @Autowired
    private IpAddressResolver ipAddressResolver;

    /**
     * Injected into this singleton as a proxy that resolves to the HTTP request in progress, so
     * the IP recorded is the one of the current login.
     */
    @Autowired
    private HttpServletRequest request;

    /**
     * {@inheritDoc}<br>
     * <br>
     * Track failed login attempts that go through the normal login process.
     */
    @Override
    public void onApplicationEvent(AbstractAuthenticationFailureEvent e) {
        // Recorded even for usernames with no account, since the lockout check works on the
        // username alone.
        loginTrackingService.logAuthenticationFailure(
            e.getAuthentication().getName(),
            ipAddressResolver.resolveIpAddress(request)
        );
    }
}
