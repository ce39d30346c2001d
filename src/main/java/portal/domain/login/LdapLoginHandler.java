package portal.domain.login;

import javax.naming.directory.DirContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.CommunicationException;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.support.LdapUtils;
import org.springframework.security.authentication.AuthenticationEventPublisher;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Service;

import portal.domain.useraccount.UserAccount;

/**
 * Returns normally on a successful bind; every failure publishes a failure event and throws.
 */
@Service
public class LdapLoginHandler {
    @Autowired
    private AuthenticationEventPublisher authenticationEventPublisher;

    // Required false since we support db auth by default and may not have an LDAP config
    @Autowired(required = false)
    private LdapContextSource ldapContextSource;

    /**
     * Needs an LDAP context source; the field is null when none is configured.
     */
    public void login(UserAccount user, String password) {
        DirContext ctx = null;

        // Binding with the user's DN and password is the credential check itself; the context is
        // not used afterwards.
        try {
            // Load context to attempt login
            ctx = ldapContextSource.getContext(user.getUserDn(), password);
        } catch (CommunicationException commEx) {
            // Connection problems are caught first so they surface as a service error rather than
            // as bad credentials.
            generateAuthenticationFailure(
                user.getUsername(),
                new AuthenticationServiceException("LDAP communication error", commEx)
            );
        } catch (Exception e) {
            // Generate a failed authentication message (BadCredentialsException).
            generateAuthenticationFailure(user.getUsername(), new BadCredentialsException("Bad LDAP credentials", e));
        } finally {
            // Close LDAP context
            LdapUtils.closeContext(ctx);
        }
    }

    /**
     * The token holds only the username, which the failure listener records.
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
