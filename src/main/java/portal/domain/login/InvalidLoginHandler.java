/*
 * Turns each kind of rejected login into a Spring Security authentication exception and throws it,
 * so no method here ever returns normally. All but the lockout case first publish an
 * authentication failure event for the username, so failure tracking sees these rejections the
 * same way it sees a wrong password.
 */
package portal.domain.login;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationEventPublisher;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
class InvalidLoginHandler
{
    @Autowired
    private AuthenticationEventPublisher authenticationEventPublisher;

    /**
     * Throws without publishing a failure event, so the failure listener does not record this
     * refusal as another failed attempt.
     */
    void accountLocked(String username) {
        throw new LockedException(
            String.format("Username '%s' account locked.", username)
        );
    }

    void unknownUser(String username) {
        generateAuthenticationFailure(
            username,
            new UsernameNotFoundException(String.format("Username '%s' doesn't exist.", username))
        );
    }

    void disabledUser(String username) {
        generateAuthenticationFailure(
            username,
            new DisabledException(String.format("Account for '%s' is disabled.", username))
        );
    }

    /**
     * Reuses DisabledException, so only the message tells this case apart from a disabled account.
     */
    void invalidAuthenticationType(String username) {
        generateAuthenticationFailure(
            username,
            new DisabledException(String.format("Invalid account type for user: %s", username))
        );
    }

    public void invalidPassword(String username) {
        generateAuthenticationFailure(
            username,
            new BadCredentialsException(
                String.format("User '%s' attempting to login before setting a password.", username)
            )
        );
    }

    /**
     * Publishing must happen before the throw, or no event would go out. The token carries null
     * credentials, so the attempted password never enters the event.
     */
    private void generateAuthenticationFailure(String username, AuthenticationException authException) {
        // Ensure that successful and unsuccessful login tracking uses the same login path.
        authenticationEventPublisher.publishAuthenticationFailure(
            authException,
            new UsernamePasswordAuthenticationToken(username, null)
        );

        throw authException;
    }
}
