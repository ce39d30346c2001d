/*
 * Sign-in tests driven through MockMvc. One test covers a password login that returns an access
 * token and an HTTP-only refresh cookie, a token refresh and a logout. Another checks that an
 * account locks after repeated wrong passwords. A third covers MFA, where the first token only
 * works to submit the six-digit code mailed to GreenMail. The last covers LDAP accounts that bind
 * against an in-memory UnboundID directory on a fixed port. MFA and the directory are turned off
 * or shut down again in finally blocks.
 */
package portal.domain.login;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import jakarta.servlet.http.Cookie;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.BadCredentialsException;

import portal.ApiTestSupport;
import portal.domain.systemsetting.SystemSettingCode;
import portal.domain.systemsetting.SystemSettingRepository;
import portal.domain.useraccount.AuthenticationType;
import portal.domain.useraccount.UserAccount;

class SignInTest extends ApiTestSupport {

    @RegisterExtension
    static GreenMailExtension mail = mailServer();

    @Autowired
    private SystemSettingRepository systemSettingRepository;

    @Test
    void loginGivesATokenAndARefreshCookieThatRefreshesUntilLogout() throws Exception {
        // The login must set the `session_refresh` cookie with HttpOnly. That cookie alone is then
        // sent to the refresh endpoint.
        var login = mvc.perform(post("/api/auth/login").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("username", "admin", "password", ADMIN_PASSWORD))))
            .andExpect(status().isOk()).andExpect(cookie().httpOnly("session_refresh", true)).andReturn().getResponse();
        Cookie refresh = login.getCookie("session_refresh");

        // The refresh response body is a new access token, and that token is used for the calls
        // that follow.
        String refreshed = mvc.perform(post("/api/auth/refresh").cookie(refresh))
            .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        call(refreshed, get("/api/users/me"), null).andExpect(jsonPath("$.username").value("admin"));
        // The refresh cookie's value is rejected when used as an access token. The rejection
        // surfaces as a BadCredentialsException thrown out of the call, not as a 401 response.
        assertThatThrownBy(() -> call(refresh.getValue(), get("/api/users/me"), null))
            .isInstanceOf(BadCredentialsException.class);
        // Login options answer without any token and list the SAML providers as an array.
        mvc.perform(post("/api/auth/login/options")).andExpect(jsonPath("$.samlProviders").isArray());
        // Logout sets the refresh cookie's max age to 0, which tells the client to drop it.
        call(refreshed, delete("/api/users/me/logout"), null).andExpect(cookie().maxAge("session_refresh", 0));
        mvc.perform(get("/api/users/me")).andExpect(status().isUnauthorized());
    }

    @Test
    void wrongPasswordsAnswer401AndLockTheAccountAfterTheConfiguredAttempts() throws Exception {
        createUser("locked-user", "Locked-Pass-1");
        // Five wrong passwords each get 401. On the next attempt the correct password is also
        // refused with ACCOUNT_LOCKED, so the loop count must match the configured attempt limit.
        for (int attempt = 0; attempt < 5; attempt++) {
            mvc.perform(post("/api/auth/login").contentType(MediaType.APPLICATION_JSON)
                    .content(json(Map.of("username", "locked-user", "password", "wrong"))))
                .andExpect(status().isUnauthorized());
        }
        mvc.perform(post("/api/auth/login").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("username", "locked-user", "password", "Locked-Pass-1"))))
            .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.errorCode").value("ACCOUNT_LOCKED"));
    }

    @Test
    void withMfaTheLoginTokenOnlyServesToSendTheMailedCode() throws Exception {
        createUser("mfa-user", "Mfa-Pass-1");
        // MFA is switched on through the stored setting and switched back off in the finally
        // block, so other logins in the suite are unaffected.
        var mfaSetting = systemSettingRepository.findById(SystemSettingCode.MFA_ENABLED).orElseThrow();
        mfaSetting.setValue("true");
        systemSettingRepository.save(mfaSetting);
        try {
            String mfaToken = login("mfa-user", "Mfa-Pass-1");
            // Before the code is sent, the login token is refused with 403 on ordinary endpoints.
            call(mfaToken, get("/api/users/me"), null).andExpect(status().isForbidden());
            // This waits up to 5 seconds for one mail. The first received message is then taken to
            // be the code mail.
            assertThat(mail.waitForIncomingEmail(5000, 1)).isTrue();
            // The `(?s)` flag lets the match cross lines. It takes the first standalone run of six
            // digits, so a body containing `code 123456` gives `123456`. If no such run exists,
            // the body is returned unchanged.
            String code = GreenMailUtil.getBody(mail.getReceivedMessages()[0]).replaceAll("(?s).*?\\b(\\d{6})\\b.*", "$1");

            String accessToken = call(mfaToken, post("/api/auth/mfa"), Map.of("code", code))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
            call(accessToken, get("/api/users/me"), null).andExpect(jsonPath("$.username").value("mfa-user"));
        } finally {
            mfaSetting.setValue("false");
            systemSettingRepository.save(mfaSetting);
        }
    }

    @Test
    void ldapUsersSignInAgainstTheDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=portal,dc=local");
        // The directory listens on fixed port 33390. Shutting it down in the finally block frees
        // the port for any later run.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 33390));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        // The base entry is added before the user, because the directory rejects an entry whose
        // parent does not exist.
        directory.add("dn: dc=portal,dc=local", "objectClass: domain", "dc: portal");
        directory.add("dn: uid=ldap-user,dc=portal,dc=local", "objectClass: inetOrgPerson", "uid: ldap-user",
            "cn: Ldap", "sn: User", "userPassword: Ldap-Pass-1");
        directory.startListening();
        try {
            // The local password `unused` is never the one checked. Signing in with `Ldap-Pass-1`
            // only succeeds through the directory bind on the stored DN.
            UserAccount user = createUser("ldap-user", "unused");
            user.setAuthenticationType(AuthenticationType.LDAP);
            user.setUserDn("uid=ldap-user,dc=portal,dc=local");
            userAccountRepository.save(user);

            call(login("ldap-user", "Ldap-Pass-1"), get("/api/users/me"), null)
                .andExpect(jsonPath("$.authenticationType").value("LDAP"));
            mvc.perform(post("/api/auth/login").contentType(MediaType.APPLICATION_JSON)
                    .content(json(Map.of("username", "ldap-user", "password", "wrong"))))
                .andExpect(status().isUnauthorized());
        } finally {
            directory.shutDown(true);
        }
    }
}
