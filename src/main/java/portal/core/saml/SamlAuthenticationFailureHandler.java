/*
 * Handles a failed SAML login. It logs the failure's message at warn level, then hands the
 * response to the exception-mapping parent. The parent redirects to the URL mapped for the
 * exception's class name, or falls back to its default failure handling when no mapping matches.
 */
package portal.core.saml;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.ExceptionMappingAuthenticationFailureHandler;

/**
 * Redirects a failed SAML login to an error page chosen by exception class (mappings set in SamlConfig).
 */
public class SamlAuthenticationFailureHandler extends ExceptionMappingAuthenticationFailureHandler {

    private static final Logger LOG = LoggerFactory.getLogger(SamlAuthenticationFailureHandler.class);

    public SamlAuthenticationFailureHandler() {
        super();
    }

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
            AuthenticationException exception) throws IOException, ServletException {
        // Only the message is logged, without a stack trace, so each failure leaves one short log
        // line.
        LOG.warn("SAML authentication failed: {}", exception.getMessage());
        // The parent commits the response, so logging must come first; it redirects when a URL
        // applies and otherwise sends a 401.
        super.onAuthenticationFailure(request, response, exception);
    }
}
