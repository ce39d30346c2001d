package portal.domain.login;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.stereotype.Component;

import portal.core.util.IpAddressResolver;
import portal.domain.useraccount.UserAccount;

/**
 * Listen for AuthenticationSuccessEvents and persist information
 * about the user login attempt.
 */
@Component
public class AuthenticationSuccessEventListener
    implements ApplicationListener<AuthenticationSuccessEvent>
{
    @Autowired
    private LoginTrackingService loginTrackingService;

    @Autowired
    private IpAddressResolver ipAddressResolver;

    /**
     * Proxy for the current HTTP request; the recorded IP belongs to the login being handled.
     */
    @Autowired
    private HttpServletRequest request;

    /**
     * {@inheritDoc}<br>
     * <br>
     * Track successful login attempts that go through the normal login process.
     */
    @Override
    public void onApplicationEvent(AuthenticationSuccessEvent e) {
        // Successful authentications of agent accounts are not tracked.
        if (isAgentAuthenticationSuccess(e.getAuthentication().getPrincipal())) {
            // Only a principal that is a UserAccount flagged as agent is skipped; any other
            // principal type is still recorded as a success.
            return;
        }

        // A success row among the newest attempts releases a lockout, so recording it here affects
        // BruteForceProtectionService.
        loginTrackingService.logAuthenticationSuccess(
            e.getAuthentication().getName(),
            ipAddressResolver.resolveIpAddress(request)
        );
    }

    /**
     * False for principals that are not UserAccount instances.
     */
    private boolean isAgentAuthenticationSuccess(Object obj) {
        return obj instanceof UserAccount userAccount && userAccount.isAgent();
    }
}
