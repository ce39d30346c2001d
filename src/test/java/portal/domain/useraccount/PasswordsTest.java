/*
 * Walks through four password flows: a reset by mailed link, an unlock by mailed link, replacement
 * of a password that fails the rules at login, and a self-service change checked for complexity
 * and history. Mail is caught by a GreenMail server registered as a JUnit extension, and
 * mailedToken pulls the token out of the newest message. Guest calls go through guestPut with no
 * access token. Logged-in calls use call with the token that login returns.
 */
package portal.domain.useraccount;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.http.MediaType;

import portal.ApiTestSupport;

class PasswordsTest extends ApiTestSupport {

    @RegisterExtension
    static GreenMailExtension mail = mailServer();

    private String mailedToken(String linkPath) throws Exception {
        assertThat(mail.waitForIncomingEmail(5000, 1)).isTrue();
        String body = GreenMailUtil.getBody(mail.getReceivedMessages()[mail.getReceivedMessages().length - 1]);
        return body.replaceAll("(?s).*?/" + linkPath + "/([^\\s\"<]+).*", "$1").replace("=\r\n", "");
    }

    /**
     * Sends a JSON body with no access token and checks only the status code.
     */
    private void guestPut(String path, Object body, int expectedStatus) throws Exception {
        mvc.perform(put(path).contentType(MediaType.APPLICATION_JSON).content(json(body)))
            .andExpect(status().is(expectedStatus));
    }

    @Test
    void aForgottenPasswordIsResetThroughTheMailedLink() throws Exception {
        createUser("forgetful", "Forgetful-1");
        // The address assumes createUser gave the account username@localhost as its email.
        guestPut("/api/users/me/forgotten-password", Map.of("email", "forgetful@localhost"), 204);
        String token = mailedToken("reset-password");

        mvc.perform(get("/api/users/me/reset-password/verify/" + token)).andExpect(status().isNoContent());
        // Prefixing x yields a token that was never issued, so verification fails with 400.
        mvc.perform(get("/api/users/me/reset-password/verify/x" + token)).andExpect(status().isBadRequest());
        // A password too weak for the complexity rules is refused, and the token stays usable for
        // the next attempt.
        guestPut("/api/users/me/reset-password", Map.of("token", token, "password", "short"), 400);
        guestPut("/api/users/me/reset-password", Map.of("token", token, "password", "Remembered-2"), 204);
        // Logging in with the new password proves the reset was stored.
        login("forgetful", "Remembered-2");
    }

    @Test
    void aLockedAccountIsUnlockedThroughTheMailedLink() throws Exception {
        createUser("unlockable", "Unlockable-1");
        // Five wrong passwords are expected to lock the account; the responses are not checked.
        for (int attempt = 0; attempt < 5; attempt++) {
            mvc.perform(post("/api/auth/login").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("username", "unlockable", "password", "wrong"))));
        }
        guestPut("/api/users/me/unlock", Map.of("username", "unlockable"), 204);
        String token = mailedToken("unlock-account");

        mvc.perform(put("/api/users/me/unlock/x" + token)).andExpect(status().isBadRequest());
        // The altered token above is refused while the mailed one unlocks, after which the
        // original password works again.
        mvc.perform(put("/api/users/me/unlock/" + token)).andExpect(status().isNoContent());
        login("unlockable", "Unlockable-1");

        // an LDAP user, locked by wrong passwords, is unlocked the same way
        UserAccount ldapUser = createUser("unlockable-ldap", "unused");
        // Switching the account to LDAP through the repository checks that unlock by mail also
        // covers LDAP accounts.
        ldapUser.setAuthenticationType(AuthenticationType.LDAP);
        userAccountRepository.save(ldapUser);
        for (int attempt = 0; attempt < 5; attempt++) {
            mvc.perform(post("/api/auth/login").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("username", "unlockable-ldap", "password", "wrong"))));
        }
        guestPut("/api/users/me/unlock", Map.of("username", "unlockable-ldap"), 204);
        // The first unlock mail is still in the inbox. Waiting for a second message makes sure
        // mailedToken reads the LDAP user's mail rather than the old one.
        assertThat(mail.waitForIncomingEmail(5000, 2)).isTrue();
        mvc.perform(put("/api/users/me/unlock/" + mailedToken("unlock-account"))).andExpect(status().isNoContent());
    }

    @Test
    void anExpiredPasswordIsChangedWithTheTokenTheLoginAnswers() throws Exception {
        // the seed's default complexity rules make this password invalid even before any expiry
        createUser("weak", "weak");

        // A password that breaks the current rules is refused at login with 401 and
        // PASSWORD_INVALID, and the error body carries a token for changing it.
        String body = mvc.perform(post("/api/auth/login").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("username", "weak", "password", "weak"))))
            .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.errorCode").value("PASSWORD_INVALID"))
            .andReturn().getResponse().getContentAsString();
        String token = objectMapper.readTree(body).get("token").asText();

        mvc.perform(get("/api/users/me/invalid-password/verify/" + token)).andExpect(status().isNoContent());
        // The token lets the password be replaced only by one that passes the rules.
        guestPut("/api/users/me/invalid-password", Map.of("token", token, "password", "weak"), 400);
        // On success the response body is itself an access token, used as it is for the next call.
        String accessToken = mvc.perform(put("/api/users/me/invalid-password").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("token", token, "password", "Strong-Pass-2"))))
            .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        call(accessToken, get("/api/users/me"), null).andExpect(jsonPath("$.username").value("weak"));
    }

    @Test
    void ownPasswordChangesFollowTheComplexityAndHistoryRules() throws Exception {
        createUser("changer", "Changer-Pass-1");
        String token = login("changer", "Changer-Pass-1");
        // A wrong current password gives 401 even though the new one would be valid.
        call(token, put("/api/users/me/password"), Map.of("currentPassword", "wrong", "newPassword", "Changer-Pass-2"))
            .andExpect(status().isUnauthorized());
        // The filter accepts PASSWORD_LENGTH_MIN at any position in the error list.
        call(token, put("/api/users/me/password"), Map.of("currentPassword", "Changer-Pass-1", "newPassword", "simple"))
            .andExpect(status().isBadRequest()).andExpect(jsonPath("$[?(@.errorCode == 'PASSWORD_LENGTH_MIN')]").exists());
        call(token, put("/api/users/me/password"), Map.of("currentPassword", "Changer-Pass-1", "newPassword", "Changer-Pass-2"))
            .andExpect(status().isOk());
        String newToken = login("changer", "Changer-Pass-2");
        // Going back to the password just replaced is refused with PASSWORD_HISTORY as the first
        // error, so the history includes the previous password.
        call(newToken, put("/api/users/me/password"), Map.of("currentPassword", "Changer-Pass-2", "newPassword", "Changer-Pass-1"))
            .andExpect(status().isBadRequest()).andExpect(jsonPath("$[0].errorCode").value("PASSWORD_HISTORY"));
    }
}
