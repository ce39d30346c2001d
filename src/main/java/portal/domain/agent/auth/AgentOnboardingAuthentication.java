package portal.domain.agent.auth;

import org.springframework.security.authentication.AbstractAuthenticationToken;

import portal.domain.useraccount.UserAccount;

/**
 * Authenticates the rest of an onboarding request as the agent user just created for the new instance,
 * so that audit revisions written on commit are attributed to it.
 */
public class AgentOnboardingAuthentication extends AbstractAuthenticationToken {

    private static final long serialVersionUID = 1L;

    private final UserAccount userAccount;

    public AgentOnboardingAuthentication(UserAccount userAccount) {
        // Authorities come from the account, so this token grants exactly what the new agent user
        // holds.
        super(userAccount.getAuthorities());
        this.userAccount = userAccount;
        // Marked authenticated at construction with no credentials (getCredentials returns null),
        // because the account was just created in this request.
        setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return null;
    }

    @Override
    public UserAccount getPrincipal() {
        return userAccount;
    }
}
