/*
 * Endpoints for the signed-in user under /api/users/me: read and update the profile, change the
 * theme and password, and log out. Each delegates to MeService, and logout also tells the browser
 * to drop the refresh cookie.
 */
package portal.domain.useraccount;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseCookie;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import portal.core.exception.ErrorCode;
import portal.domain.GroupValidator;

@RestController
@RequestMapping(value = "/api/users/me", produces = "application/json")
public class MeController {

    @Autowired
    private MeService meService;

    @GetMapping
    public UserAccount getMe() {
        return meService.getMe();
    }

    @PutMapping
    public UserAccount updateMe(@RequestBody UpdateMeRequest request) {
        // The update body is checked against the FieldsFormat group only, not through @Valid, and
        // a format failure is reported as FIELD_FORMAT.
        GroupValidator.validateFields(request, ErrorCode.FIELD_FORMAT, BaseUserAccountRequest.FieldsFormat.class);
        return meService.updateMe(request);
    }

    @PutMapping("/theme")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void changeTheme(@Valid @RequestBody UpdateThemeRequest request) {
        meService.updateTheme(request);
    }

    @PutMapping("/password")
    public void changePassword(@Valid @RequestBody ChangePasswordRequest request) {
        var user = meService.changePassword(request);
        // A null result is treated as no current session and becomes a BadCredentialsException
        // rather than a silent success.
        if (user == null){
            throw new BadCredentialsException("Session not found. Please login again.");
        }
    }

    @DeleteMapping("/logout")
    public ResponseEntity logout(){
        meService.logout();

        // expire the refresh cookie on the client
        var responseCookie = ResponseCookie.from("session_refresh")
                .maxAge(0)
                .path("/api/auth/refresh")
                .build()
                .toString();

        return ResponseEntity.ok()
                .header(HttpHeaders.SET_COOKIE, responseCookie)
                .build();
    }

}
