package portal;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import java.time.ZonedDateTime;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import portal.domain.useraccount.AuthenticationType;
import portal.domain.useraccount.UserAccount;
import portal.domain.useraccount.UserAccountRepository;
import portal.domain.useraccount.UserRoleRepository;

/**
 * Runs the program's own context against the test database, with the API called through MockMvc.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class ApiTestSupport {

    /**
     * adminToken logs in as admin with this, so it must equal the admin password in the test
     * database.
     */
    protected static final String ADMIN_PASSWORD = "Admin-Pass-1";

    /** An SMTP server where the test database's mail settings point. */
    protected static GreenMailExtension mailServer() {
        // Loopback port 3025 must match the mail settings stored in the test database. The server
        // gets 10 seconds to start.
        ServerSetup setup = new ServerSetup(3025, "127.0.0.1", "smtp");
        setup.setServerStartupTimeout(10000);
        return new GreenMailExtension(setup);
    }

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected ObjectMapper objectMapper;

    @Autowired
    protected UserAccountRepository userAccountRepository;

    @Autowired
    private UserRoleRepository userRoleRepository;

    @Autowired
    private PasswordEncoder passwordEncoder;

    /** Saves a database user with the Administrator role, as the seed has it for the admin. */
    protected UserAccount createUser(String username, String password) {
        UserAccount user = new UserAccount();
        user.setUsername(username);
        // For example, "bob" becomes "bob@localhost". Saving directly skips UserAdminService's
        // duplicate checks, so each test must pick unused usernames.
        user.setEmail(username + "@localhost");
        user.setFirstName(username);
        user.setAuthenticationType(AuthenticationType.DATABASE);
        // The password is encoded with the program's own encoder so login accepts it. The creation
        // date is now so the password is not expired.
        user.setPassword(passwordEncoder.encode(password));
        user.setPasswordCreationDate(ZonedDateTime.now());
        // Role id 1 must exist in the test database. orElseThrow makes the test fail at once if it
        // does not.
        user.setRole(userRoleRepository.findById(1).orElseThrow());
        return userAccountRepository.save(user);
    }

    protected String login(String username, String password) throws Exception {
        // The raw response body is returned and later sent as the bearer token by call(), so login
        // must answer with the bare token.
        return mvc.perform(post("/api/auth/login").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("username", username, "password", password))))
            .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    protected String adminToken() throws Exception {
        return login("admin", ADMIN_PASSWORD);
    }

    /** Performs the request signed in with the token, sending the body as JSON when there is one. */
    protected ResultActions call(String token, MockHttpServletRequestBuilder request, Object body) throws Exception {
        request.header("Authorization", "Bearer " + token);
        if (body != null) {
            // A String body is sent as-is, so tests can send hand-written or malformed JSON. Any
            // other object is written by the ObjectMapper.
            request.contentType(MediaType.APPLICATION_JSON).content(body instanceof String text ? text : json(body));
        }
        return mvc.perform(request);
    }

    protected JsonNode read(ResultActions result) throws Exception {
        return objectMapper.readTree(result.andReturn().getResponse().getContentAsString());
    }

    /** The value as Jackson writes it, to compare with an answer as data (objects compare whatever their field order). */
    protected JsonNode tree(Object value) {
        return objectMapper.valueToTree(value);
    }

    protected String json(Object body) throws Exception {
        return objectMapper.writeValueAsString(body);
    }
}
