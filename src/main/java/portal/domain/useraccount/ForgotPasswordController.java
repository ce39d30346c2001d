/*
 * Serves the forgotten-password flow. One PUT asks for a reset email, a GET checks a reset token
 * from the path, and another PUT with a token and new password resets the password through
 * ResetPasswordService. Every endpoint answers 204 No Content and declares JSON output.
 */
package portal.domain.useraccount;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import portal.core.exception.InvalidTokenException;
import portal.domain.multitenancy.MultiTenancyService;

@RestController
@RequestMapping(value = "/api/users/me", produces = {"application/json"})
public class ForgotPasswordController {

    @Autowired
    private MeService meService;

    @Autowired
    private MultiTenancyService multiTenancyService;

    @Autowired
    private ResetPasswordService resetPasswordService;

    @PutMapping("/forgotten-password")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void sendForgottenPasswordEmail(@Valid @RequestBody ForgotPasswordRequest request) {
        // The tenant comes from the request's org id, since no token exists yet at this step, and
        // is set before MeService runs so the request is handled within that tenant.
        multiTenancyService.setTenantByTenantIdStr(request.getOrgId());
        meService.sendForgotPasswordEmail(request);
        // Resets the tenant set above once the email call has returned.
        multiTenancyService.clearTenant();
    }

    @GetMapping("/reset-password/verify/{token}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void verifyToken(@PathVariable String token) throws InvalidTokenException {
        resetPasswordService.verifyToken(token);
    }

    @PutMapping("/reset-password")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void resetPassword(@Valid @RequestBody TokenPasswordRequest request) throws InvalidTokenException {
        resetPasswordService.resetPassword(request.getToken(), request.getPassword());
    }
}
