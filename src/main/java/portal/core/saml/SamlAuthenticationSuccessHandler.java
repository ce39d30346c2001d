/*
 * After a successful SAML login, chooses a user handler by the configured provisioning mode and
 * logs the resulting account in. It sets the refresh cookie on the response and then lets the
 * parent handler redirect, with the root path as its default target. Collaborators are
 * field-injected, so the handler has to be created as a Spring-managed bean for them to be set.
 */
package portal.core.saml;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.security.core.Authentication;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;

import portal.domain.login.LoginResponse;
import portal.domain.login.LoginSuccessHandler;
import portal.domain.systemsetting.SamlSettings;
import portal.domain.systemsetting.SamlUserProvisioningMode;
import portal.domain.systemsetting.SystemSettingService;
import portal.domain.useraccount.UserAccount;

public class SamlAuthenticationSuccessHandler extends SimpleUrlAuthenticationSuccessHandler {

    public SamlAuthenticationSuccessHandler() {
        super("/");
    }

    @Autowired
    private SystemSettingService systemSettingService;

    @Autowired
    private SamlAuthenticationSuccessPreconfiguredUserHandler preconfiguredUserHandler;
    @Autowired
    private SamlAuthenticationSuccessCreateUserHandler createUserHandler;

    @Autowired
    private LoginSuccessHandler loginSuccessHandler;

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
            Authentication authentication) throws IOException, ServletException {
        UserAccount user;

        SamlSettings samlSettings = systemSettingService.loadSamlSettings();
        // A missing or unrecognised mode throws IllegalStateException, and no user is logged in.
        if (samlSettings.getUserProvisioningMode() == SamlUserProvisioningMode.USERS_PRECONFIGURED) {
            user = preconfiguredUserHandler.handleSamlAuthenticationSuccess((Saml2Authentication) authentication,
                    samlSettings);
        } else if (samlSettings.getUserProvisioningMode() == SamlUserProvisioningMode.USERS_CREATED) {
            user = createUserHandler.handleSamlAuthenticationSuccess((Saml2Authentication) authentication, samlSettings);
        } else {
            throw new IllegalStateException("System setting for SAML user provisioning mode is missing");
        }

        LoginResponse loginResponse = loginSuccessHandler.login(user);
        // The cookie header is added before the parent handler runs, so it goes out with the
        // redirect response.
        response.addHeader(HttpHeaders.SET_COOKIE, loginResponse.getRefreshCookie().get());

        // Exceptions from the user handlers, such as for an invalid or disabled account, propagate
        // before this point and skip the redirect.
        super.onAuthenticationSuccess(request, response, authentication);
    }
}
