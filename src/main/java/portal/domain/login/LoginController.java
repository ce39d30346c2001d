package portal.domain.login;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import portal.domain.multitenancy.MultiTenancyService;
import portal.domain.saml.SamlProviderService;

/**
 * Entry point for logins based on 'normal' Spring Security methods using
 * username and password.
 */
@RestController
@RequestMapping("/api/auth/login")
public class LoginController {
    /**
     * The login endpoint answers in plain text: the access token in the body and any refresh
     * cookie in a Set-Cookie header.
     */
    @Autowired
    private LoginService loginService;

    @Autowired
    private MultiTenancyService multiTenancyService;

    @Autowired
    private SamlProviderService samlProviderService;

    /**
     * Authenticate user with the system.
     *
     * @param request the credentials provided for login
     * @return Tokens associated with successful authentication
     */
    @PostMapping(produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<String> login(@Valid @RequestBody LoginRequest request) {
        // Selects the tenant before login so that settings, lockout checks and the user lookup all
        // run against that organisation.
        multiTenancyService.setTenantByTenantIdStr(request.getOrgId());
        LoginResponse loginResponse = loginService.httpLogin(request.getUsername(), request.getPassword());

        ResponseEntity.BodyBuilder response = ResponseEntity.ok();
        // Added only when the login produced a refresh cookie; an MFA challenge response has none.
        loginResponse.getRefreshCookie().ifPresent(refreshCookie -> response.header(HttpHeaders.SET_COOKIE, refreshCookie));

        // Cleared after the login so the tenant does not carry over to other work on this thread.
        multiTenancyService.clearTenant();
        return response.body(loginResponse.getAccessToken());
    }

    /**
     * Get the login options for logging into the provided organization.
     *
     * @param request Optionally provided organization id to return org-specific login options
     * to unauthenticated users
     * @return List of login options
     */
    @PostMapping(value = "/options", produces = MediaType.APPLICATION_JSON_VALUE)
    public LoginOptionsResponse loginOptions(@RequestBody(required = false) Optional<LoginOptionsRequest> request) {
        // Without a body the providers come from whichever tenant is already current.
        request.ifPresent(r -> multiTenancyService.setTenantByTenantIdStr(r.getOrgId()));

        List<String> samlProviders = samlProviderService.samlProviders();

        multiTenancyService.clearTenant();
        return new LoginOptionsResponse(samlProviders);
    }
}
