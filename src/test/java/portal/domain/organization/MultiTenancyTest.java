/*
 * Runs the application with multitenancy enabled. Each tenant gets its own schema built from the
 * schema and seed scripts. Onboarding goes through the organizations admin API with Basic
 * credentials, and it mails the organization's address a create-password link. `onboard` reads
 * that link from GreenMail, sets the password and logs in with the orgId, which gives a per-tenant
 * token. The test then checks that an unauthenticated agent registration lands in the public
 * schema and that a login with the wrong orgId fails. It also checks that teams stay inside their
 * tenant and that pushed ARMR arrives enabled or disabled according to each organization's push
 * policy.
 */
package portal.domain.organization;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import java.sql.Connection;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;

import portal.ApiTestSupport;

/**
 * `spring.mail.port` is set to 3025, so onboarding mails go to the server the test reads them back
 * from.
 */
@SpringBootTest(properties = {"portal.multitenancy.enabled=true", "spring.mail.port=3025"})
class MultiTenancyTest extends ApiTestSupport {

    private static final String ORGANIZATIONS_ADMIN = "Basic " + java.util.Base64.getEncoder()
        .encodeToString("organizations:Organizations-Pass-1".getBytes());

    // An ARMR document with one app and one SQL injection rule. It is pushed to every
    // organization, and each organization's push policy decides whether the mod arrives enabled.
    private static final String ARMR = """
        app "Pushed Mod" {
          version: 1.2
          sql "Pushed SQLi" {
            vendor: {name: mysql}
            inputs: [http]
            injection: {successful: true}
            action: {type: protect, severity: high, log: "SQLi"}
          }
        }
        """;

    @RegisterExtension
    static GreenMailExtension mail = mailServer();

    @Autowired
    private DataSource dataSource;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    // Keeps the last create-password token so the test can send one more verify request with it
    // after onboarding.
    private String createPasswordToken;

    /** What `portal.sh tenant NAME` does: the tenant's schema, made with the schema and seed scripts. */
    private void createTenantSchema(String tenant) throws Exception {
        try (Connection connection = dataSource.getConnection()) {
            // The search path is switched on this connection only, so the schema and seed scripts
            // create their tables inside the tenant's schema.
            connection.createStatement().execute("CREATE SCHEMA IF NOT EXISTS " + tenant + "; SET search_path TO " + tenant);
            ScriptUtils.executeSqlScript(connection, new ClassPathResource("db/schema.sql"));
            ScriptUtils.executeSqlScript(connection, new ClassPathResource("db/data.sql"));
            // The search path is reset before the connection goes back to the pool. Without this,
            // later statements on the same pooled connection would run against the tenant's
            // schema.
            connection.createStatement().execute("SET search_path TO public");
        }
    }

    private String onboard(String tenant, String pushPolicy, int mailsReceived) throws Exception {
        mvc.perform(post("/admin/api/organizations").header("Authorization", ORGANIZATIONS_ADMIN)
                .contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("orgId", tenant, "tenant", tenant, "email", "boss@" + tenant.replace("_", "-") + ".test", "armrPushPolicy", pushPolicy))))
            .andExpect(status().isNoContent());
        // `mailsReceived` counts every mail the class has received so far, so the second
        // onboarding waits for 2.
        assertThat(mail.waitForIncomingEmail(10000, mailsReceived)).isTrue();
        MimeMessage onboarding = null;
        // The loop keeps the last message whose first recipient starts with the tenant's address,
        // with underscores turned into hyphens. For `tenant_a` that address starts with
        // `boss@tenant-a`.
        for (MimeMessage message : mail.getReceivedMessages()) {
            if (message.getAllRecipients()[0].toString().startsWith("boss@" + tenant.replace("_", "-"))) {
                onboarding = message;
            }
        }
        // Quoted-printable soft line breaks (`=\r\n`) are removed first so the link is not split
        // across lines. The group then takes everything after `/create-password/` up to the first
        // whitespace, quote or `<`.
        String token = createPasswordToken = GreenMailUtil.getBody(onboarding).replace("=\r\n", "")
            .replaceAll("(?s).*?/create-password/([^\\s\"<]+).*", "$1");

        mvc.perform(get("/api/users/me/create-password/verify/" + token)).andExpect(status().isNoContent());
        mvc.perform(put("/api/users/me/create-password/create").contentType(MediaType.APPLICATION_JSON)
            .content(json(Map.of("token", token, "password", "Tenant-Boss-1")))).andExpect(status().isNoContent());
        // The onboarded admin's username is `admin_` plus the tenant, and the orgId picks the
        // tenant at login. The response body is the access token.
        return mvc.perform(post("/api/auth/login").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("username", "admin_" + tenant, "password", "Tenant-Boss-1", "orgId", tenant))))
            .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    @Test
    void organizationsAreOnboardedIntoSeparateTenantsAndReceivePushedArmr() throws Exception {
        createTenantSchema("tenant_a");
        createTenantSchema("tenant_b");
        // Without the organizations admin credentials, onboarding is refused with 401.
        mvc.perform(post("/admin/api/organizations").contentType(MediaType.APPLICATION_JSON).content("{}"))
            .andExpect(status().isUnauthorized());
        // Tenant A accepts pushed ARMR as enabled and tenant B as disabled, which the final
        // `/api/mods` checks rely on.
        String tenantA = onboard("tenant_a", "ON_ENABLED", 1);
        String tenantB = onboard("tenant_b", "ON_DISABLED", 2);
        // the organization of a token check stays off the thread's next request: an agent onboarding lands in public
        mvc.perform(get("/api/users/me/create-password/verify/" + createPasswordToken));
        mvc.perform(post("/api/2/agents").contentType(MediaType.APPLICATION_JSON).content(json(Map.of("fqdn", "agent.of.public"))))
            .andExpect(status().isOk());
        // The count is taken from `public.platform`, so it proves the registration did not land in
        // a tenant's schema.
        assertThat(jdbcTemplate.queryForObject("SELECT count(*) FROM public.platform WHERE fqdn = 'agent.of.public'",
            Integer.class)).isEqualTo(1);
        // A valid username and password for tenant A are refused when the login names tenant B.
        mvc.perform(post("/api/auth/login").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("username", "admin_tenant_a", "password", "Tenant-Boss-1", "orgId", "tenant_b"))))
            .andExpect(status().isUnauthorized());

        call(tenantA, post("/api/teams"), Map.of("name", "Team of A")).andExpect(status().isCreated());
        // A team created with tenant A's token does not appear in tenant B's list.
        call(tenantB, get("/api/teams"), null).andExpect(jsonPath("$[?(@.name == 'Team of A')]").doesNotExist());

        call(tenantA, post("/api/policies"), Map.of("name", "Policy of A")).andExpect(status().isCreated());
        call(tenantB, post("/api/policies"), Map.of("name", "Policy of B")).andExpect(status().isCreated());
        // One push with the admin credentials reaches both tenants. Each tenant's first mod is
        // then the pushed one, and its enabled flag follows that tenant's push policy.
        mvc.perform(post("/admin/api/organizations/armr").header("Authorization", ORGANIZATIONS_ADMIN)
            .contentType(MediaType.APPLICATION_JSON).content(json(Map.of("armr", ARMR)))).andExpect(status().isNoContent());
        call(tenantA, get("/api/mods"), null).andExpect(jsonPath("$[0].name").value("Pushed Mod"))
            .andExpect(jsonPath("$[0].enabled").value(true));
        call(tenantB, get("/api/mods"), null).andExpect(jsonPath("$[0].name").value("Pushed Mod"))
            .andExpect(jsonPath("$[0].enabled").value(false));
    }
}
