package portal.domain.login;

import portal.domain.useraccount.UserAccount;

/**
 * Service responsible for OTP-based MFA flows.
 */
interface OtpMfaService {

    /**
     * Starts an OTP-based MFA challenge for the user.
     *
     * @param userAccount the authenticated user requesting MFA
     * @return the resulting login response
     */
    LoginResponse initiate(UserAccount userAccount);

    /**
     * Verifies the OTP code provided by the user.
     *
     * @param userAccount the authenticated user performing MFA
     * @param code        the OTP code provided by the user
     * @return response containing access token and optional refresh cookie
     */
    LoginResponse verify(UserAccount userAccount, String code);
}
