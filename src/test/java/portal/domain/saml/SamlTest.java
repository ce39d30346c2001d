/*
 * Runs SAML sign-in end to end against a small identity provider launched as a separate Java
 * process from stubs/saml-idp, with a key pair made by keytool in a temporary key store. The
 * provider is started once before all tests and polled until its metadata answers. Each test
 * registers that metadata as a provider, learns the provider token from the provider list, and
 * signs in by following the authenticate redirect to the provider. The provider's form is fetched,
 * its signed response is optionally edited, and the result is posted back in the same mock
 * session. The tests cover provider management and login options, refusal of replayed,
 * unsolicited, tampered or misaddressed responses, unknown users, and role mapping when users are
 * created on first sign-in.
 */
package portal.domain.saml;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultActions;

import portal.ApiTestSupport;
import portal.domain.systemsetting.SystemSetting;
import portal.domain.systemsetting.SystemSettingCode;
import portal.domain.systemsetting.SystemSettingRepository;
import portal.domain.systemsetting.SystemSettingType;
import portal.domain.useraccount.AuthenticationType;

/**
 * SAML sign-in against the stand-in identity provider of stubs/saml-idp, run as the README runs it.
 */
class SamlTest extends ApiTestSupport {

    private static final String IDP = "http://127.0.0.1:18082";
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static Process idp;

    @BeforeAll
    static void startIdentityProvider() throws Exception {
        // A fresh temporary directory each run, so keytool never finds an existing alias in the
        // store.
        Path keyStore = Files.createTempDirectory("idp").resolve("idp.p12");
        // waitFor makes sure the key store exists before the provider process reads it.
        new ProcessBuilder("keytool", "-genkeypair", "-alias", "idp", "-keyalg", "RSA", "-storetype", "PKCS12",
            "-keystore", keyStore.toString(), "-storepass", "changeit", "-dname", "CN=idp").inheritIO().start().waitFor();
        idp = new ProcessBuilder("java", "stubs/saml-idp/MiniIdp.java", "serve", "18082", keyStore.toString(), "changeit")
            .inheritIO().start();
        // Polls the metadata endpoint every 500 ms, up to 120 times (about a minute), until the
        // process listens.
        for (int attempt = 0; attempt < 120 && metadata() == null; attempt++) {
            Thread.sleep(500);
        }
    }

    @AfterAll
    static void stopIdentityProvider() {
        idp.destroy();
    }

    /**
     * Returns the provider's metadata XML, or null while the connection fails, so the startup loop
     * can keep polling.
     */
    private static String metadata() {
        try {
            return HTTP.send(HttpRequest.newBuilder(URI.create(IDP + "/metadata")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception notYetListening) {
            return null;
        }
    }

    @Autowired
    private SystemSettingRepository systemSettingRepository;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Registers a provider from the live metadata and returns its login token. The token is found
     * by scanning every "token" value in the provider list and keeping the one whose decoded
     * subject equals the new id; orElseThrow fails the test if none matches.
     */
    private String createProvider(String admin, String name) throws Exception {
        int id = read(call(admin, post("/api/saml/providers"), Map.of("name", name, "metadata", metadata(), "enabled", true))
            .andExpect(status().isCreated())).get("id").asInt();
        return read(call(admin, get("/api/saml/providers"), null)).findValues("token").stream()
            .filter(token -> read(token.asText()).equals(id)).findFirst().orElseThrow().asText();
    }

    /**
     * Takes the piece after the first "9xq" separator, URL-safe Base64-decodes it, and pulls the
     * digits of its "sub" field. If there is no sub, replaceAll leaves the text unchanged and
     * valueOf throws.
     */
    private static Integer read(String token) {
        return Integer.valueOf(new String(Base64.getUrlDecoder().decode(token.split("9xq")[1]))
            .replaceAll(".*\"sub\":\"(\\d+)\".*", "$1"));
    }

    /** Follows the redirect to the identity provider and posts its signed response, changed as given, to the portal. */
    private ResultActions signIn(String token, String idpOptions, UnaryOperator<String> change) throws Exception {
        // Starting authentication must redirect; the request's session now holds the pending
        // request that the response must answer.
        MvcResult authenticate = mvc.perform(get("/saml2/authenticate/" + token)).andExpect(status().is3xxRedirection()).andReturn();
        // The redirect points at the provider address configured in the application, so its host
        // is swapped for the process started here.
        String idpUrl = authenticate.getResponse().getRedirectedUrl().replace("http://localhost:8082", IDP);
        // Options start with "&", so they extend the redirect's existing query and choose the
        // user, names, role or mode the provider puts in its response.
        String form = HTTP.send(HttpRequest.newBuilder(URI.create(idpUrl + idpOptions)).build(),
            HttpResponse.BodyHandlers.ofString()).body();
        Matcher response = Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]+)\"").matcher(form);
        assertThat(response.find()).isTrue();
        // Decoded to text so that change can edit the XML before it is re-encoded and posted.
        String xml = new String(Base64.getDecoder().decode(response.group(1)), StandardCharsets.UTF_8);
        // Posting in the authenticate request's session lets the portal match the response to the
        // request it sent.
        return mvc.perform(post("/saml2/sso/" + token).session((MockHttpSession) authenticate.getRequest().getSession())
            .param("SAMLResponse", Base64.getEncoder().encodeToString(change.apply(xml).getBytes(StandardCharsets.UTF_8))));
    }

    private ResultActions signIn(String token, String idpOptions) throws Exception {
        return signIn(token, idpOptions, UnaryOperator.identity());
    }

    @Test
    void providersAreManagedAndListedInTheLoginOptions() throws Exception {
        String admin = adminToken();
        String token = createProvider(admin, "Listed IdP");
        // An enabled provider's token appears among the SAML options of the login page.
        mvc.perform(post("/api/auth/login/options")).andExpect(jsonPath("$.samlProviders[?(@ == '" + token + "')]").exists());
        // Metadata that isn't usable provider metadata is refused with 400.
        call(admin, post("/api/saml/providers"), Map.of("name", "Broken", "metadata", "<nope/>", "enabled", true))
            .andExpect(status().isBadRequest());

        int id = read(token);
        // Disabling the provider removes its token from the login options.
        call(admin, put("/api/saml/providers/" + id), Map.of("name", "Listed IdP 2", "enabled", false)).andExpect(status().isOk());
        mvc.perform(post("/api/auth/login/options")).andExpect(jsonPath("$.samlProviders[?(@ == '" + token + "')]").doesNotExist());
        call(admin, delete("/api/saml/providers/" + id), null).andExpect(status().isNoContent());
        call(admin, get("/api/saml/providers"), null).andExpect(jsonPath("$[?(@.id == " + id + ")]").doesNotExist());
    }

    @Test
    void aPreconfiguredUserSignsInAndBadResponsesAreRefused() throws Exception {
        String token = createProvider(adminToken(), "Sign-in IdP");
        // A local user switched to SAML authentication; the password given is never used for this
        // sign-in.
        var user = createUser("saml-user@example.com", "unused");
        user.setAuthenticationType(AuthenticationType.SAML);
        userAccountRepository.save(user);

        // A good response redirects to the root and sets the session_refresh cookie.
        MvcResult signedIn = signIn(token, "&user=saml-user@example.com").andExpect(redirectedUrl("/"))
            .andExpect(cookie().exists("session_refresh")).andReturn();
        // the response again, in its session and in a session that sent no request; a response to no request
        String response = signedIn.getRequest().getParameter("SAMLResponse");
        // The same response replayed in its own session, then without any session, both fail.
        mvc.perform(post("/saml2/sso/" + token).session((MockHttpSession) signedIn.getRequest().getSession())
            .param("SAMLResponse", response)).andExpect(redirectedUrl("/error/saml/auth-failed"));
        mvc.perform(post("/saml2/sso/" + token).param("SAMLResponse", response)).andExpect(redirectedUrl("/error/saml/auth-failed"));
        // A response with its InResponseTo removed no longer answers the pending request and is
        // refused.
        signIn(token, "&user=saml-user@example.com", xml -> xml.replaceFirst(" InResponseTo=\"[^\"]+\"", ""))
            .andExpect(redirectedUrl("/error/saml/auth-failed"));
        // The tamper mode makes the provider return a response the portal refuses.
        signIn(token, "&user=saml-user@example.com&mode=tamper").andExpect(redirectedUrl("/error/saml/auth-failed"));
        // A Destination pointing at another provider's endpoint is refused.
        signIn(token, "&user=saml-user@example.com", xml -> xml.replaceFirst("Destination=\"[^\"]+\"",
            "Destination=\"http://localhost:8080/saml2/sso/elsewhere\"")).andExpect(redirectedUrl("/error/saml/auth-failed"));
        // In the default preconfigured mode a user without an account fails with user-not-found
        // instead of being created.
        signIn(token, "&user=nobody@example.com").andExpect(redirectedUrl("/error/saml/user-not-found"));
    }

    @Test
    void inUsersCreatedModeANewUserGetsTheMappedOrTheDefaultRole() throws Exception {
        String token = createProvider(adminToken(), "Provisioning IdP");
        // Creates a role with a sequence-drawn id and returns that id for the audit mapping.
        int auditorId = jdbcTemplate.queryForObject("INSERT INTO user_role (role_id, name) VALUES"
            + " (nextval('user_role_role_id_seq'), 'SAML auditors') RETURNING role_id", Integer.class);
        jdbcTemplate.update("INSERT INTO user_role (role_id, name) VALUES (99999, 'SAML devs'), (100000, 'SAML ops') ON CONFLICT DO NOTHING");
        var mode = systemSettingRepository.findById(SystemSettingCode.SAML_USER_PROVISIONING_MODE).orElseThrow();
        mode.setValue("USERS_CREATED");
        systemSettingRepository.save(mode);
        // Role 1 is the fallback for a created user whose role attribute matches no mapping.
        systemSettingRepository.save(new SystemSetting(SystemSettingCode.SAML_DEFAULT_ROLE_ID, "1", SystemSettingType.SAML));
        // Maps role ids to wildcard patterns matched against the provider's role attribute.
        systemSettingRepository.save(new SystemSetting(SystemSettingCode.SAML_ROLE_MAPPINGS,
            "{\"" + auditorId + "\":\"*audit*\",\"99999\":\"devo*\",\"100000\":\"*ops\"}", SystemSettingType.SAML));
        try {
            // "Auditors" matches "*audit*", so the match ignores case; first and last names are
            // copied to the new account.
            signIn(token, "&user=auditor@example.com&first=Audrey&last=Itor&role=Auditors").andExpect(redirectedUrl("/"));
            // "developers" fits neither "devo*" nor "*ops", so this user gets default role 1.
            signIn(token, "&user=other@example.com&role=developers").andExpect(redirectedUrl("/"));
            // of several matching mappings the highest role id wins
            signIn(token, "&user=devops@example.com&role=devops").andExpect(redirectedUrl("/"));
            var auditor = userAccountRepository.findByUsernameIgnoreCaseAndDeletedFalse("auditor@example.com").orElseThrow();
            assertThat(auditor.getRole().getId()).isEqualTo(auditorId);
            assertThat(auditor.getFirstName() + " " + auditor.getLastName()).isEqualTo("Audrey Itor");
            assertThat(userAccountRepository.findByUsernameIgnoreCaseAndDeletedFalse("other@example.com").orElseThrow()
                .getRole().getId()).isEqualTo(1);
            assertThat(userAccountRepository.findByUsernameIgnoreCaseAndDeletedFalse("devops@example.com").orElseThrow()
                .getRole().getId()).isEqualTo(100000);
        } finally {
            // Restores preconfigured mode and removes both added settings even when an assertion
            // fails, so other tests still see the default mode.
            mode.setValue("USERS_PRECONFIGURED");
            systemSettingRepository.save(mode);
            systemSettingRepository.deleteById(SystemSettingCode.SAML_ROLE_MAPPINGS);
            systemSettingRepository.deleteById(SystemSettingCode.SAML_DEFAULT_ROLE_ID);
        }
    }
}
