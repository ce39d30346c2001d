/*
 * Exercises the agent onboarding and status APIs and the admin and team APIs for applications and
 * instances against a running application. Agents onboard without credentials and get back a node
 * id and password, which later calls send as HTTP Basic; users call with bearer tokens. The tests
 * follow rule synchronisation by comparing an MD5 the agent reports with the current rules file,
 * application key assignment, access limits for agents, team users and deleted instances, soft
 * deletion and undeletion, and the offline purge. Each test names its data with a per-instance
 * tag, so repeated runs do not collide.
 */
package portal.domain.agent;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.DigestUtils;

import portal.ApiTestSupport;
import portal.domain.instance.InstanceService;
import portal.domain.team.Team;
import portal.domain.team.TeamRepository;
import portal.domain.useraccount.AuthenticationType;
import portal.domain.useraccount.TeamRole;
import portal.domain.useraccount.UserAccount;
import portal.domain.useraccount.UserAccountRepository;
import portal.domain.useraccount.UserRoleRepository;

class AgentApplicationInstanceTest extends ApiTestSupport {

    /**
     * Mod source with one protect rule titled "Block SQLi"; the single %s takes the mod name. The
     * first test finds that title in the downloaded rules.
     */
    private static final String MOD = "app \"%s\" {\n  version: 1.2\n  sql \"Block SQLi\" {\n    vendor: {name: mysql}\n"
            + "    inputs: [http]\n    injection: {successful: true}\n"
            + "    action: {type: protect, severity: high, log: \"SQLi\"}\n  }\n}\n";

    @Autowired
    private InstanceService instanceService;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private TeamRepository teamRepository;
    @Autowired
    private UserAccountRepository userAccountRepository;
    @Autowired
    private UserRoleRepository userRoleRepository;
    @Autowired
    private PasswordEncoder passwordEncoder;

    /**
     * Distinct per test instance because application names are unique, even when they differ only
     * in case.
     */
    private final String tag = "agent-" + System.nanoTime();

    /**
     * Sent without any Authorization header and must answer 200; the returned node holds the
     * nodeId and password used by asAgent.
     */
    private JsonNode onboard(String path, Map<String, Object> body) throws Exception {
        return read(mvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content(json(body)))
                .andExpect(status().isOk()));
    }

    /**
     * Builds Basic credentials from the onboarding answer: nodeId 42 and password p give "Basic "
     * followed by the Base64 of "42:p". A null body leaves the request without content.
     */
    private ResultActions asAgent(JsonNode agent, MockHttpServletRequestBuilder request, Object body) throws Exception {
        String basic = agent.get("nodeId").asText() + ":" + agent.get("password").asText();
        request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(basic.getBytes()));
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(json(body));
        }
        return mvc.perform(request);
    }

    /**
     * Status report on the version 2 API; the answer carries the sync status and poll settings.
     */
    private JsonNode report(JsonNode agent, Map<String, Object> body) throws Exception {
        return read(asAgent(agent, put("/api/2/agents/status"), body).andExpect(status().isOk()));
    }

    /**
     * Keeps the order of the JSON list, which the exact-order assertions rely on.
     */
    private static List<Integer> ids(JsonNode list) {
        List<Integer> ids = new ArrayList<>();
        list.forEach(item -> ids.add(item.get("id").asInt()));
        return ids;
    }

    /**
     * The creation must answer 201, otherwise the id is never read.
     */
    private int createApplication(String token, Map<String, Object> body) throws Exception {
        return read(call(token, post("/api/applications"), body).andExpect(status().isCreated())).get("id").asInt();
    }

    /**
     * The mod goes in as a one-element list of mods.
     */
    private void uploadMod(String token, int policyId, String name) throws Exception {
        call(token, post("/api/policies/" + policyId + "/mods"),
                List.of(Map.of("modName", name, "content", MOD.formatted(name), "enabled", true)))
                .andExpect(status().isCreated());
    }

    @Test
    void agentOnboardsWithTheKeyAndSyncsTheRulesOfItsApplicationPolicy() throws Exception {
        String token = adminToken();
        // The policy holds mod A before the application is created with it, so the instance
        // inherits those rules.
        int policyId = read(call(token, post("/api/policies"), Map.of("name", tag))).get("id").asInt();
        uploadMod(token, policyId, tag + " A");
        int appId = createApplication(token, Map.of("name", tag, "operatingSystem", "LINUX", "policyId", policyId));
        String key = read(call(token, get("/api/applications/" + appId + "/application-key"), null))
                .get("applicationKey").asText();

        // Onboarding with an enabled key assigns the instance to the key's application.
        JsonNode agent = onboard("/api/2/agents", Map.of("fqdn", tag + ".example", "controllerKey", key));
        // An MD5 that differs from the current rules yields RULES_UPDATE_PENDING with the short
        // poll interval of 5.
        JsonNode pending = report(agent, Map.of("jvcRulesMd5", "d41d8cd98f00b204e9800998ecf8427e"));
        assertThat(pending.get("status").asText()).isEqualTo("RULES_UPDATE_PENDING");
        assertThat(pending.get("pollInterval").asInt()).isEqualTo(5);

        byte[] rules = asAgent(agent, get("/api/2/agents/file/jvc.rules"), null).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray();
        assertThat(new String(rules)).contains("Block SQLi");
        // The MD5 of exactly the bytes served is what the server compares against, so reporting it
        // back must give RULES_IN_SYNC.
        String md5 = DigestUtils.md5DigestAsHex(rules);
        JsonNode inSync = report(agent, Map.of("jvcRulesMd5", md5));
        assertThat(inSync.get("status").asText()).isEqualTo("RULES_IN_SYNC");
        assertThat(inSync.get("pollInterval").asInt()).isEqualTo(30);
        assertThat(inSync.get("eventsBatchSize").asInt()).isEqualTo(100);
        // The version 2 answer lists three API versions; the version 1 answer in the next test
        // leaves this field null.
        assertThat(inSync.get("apiVersions")).hasSize(3);

        // A second mod changes the rules file, so the MD5 reported before is stale and the status
        // goes back to pending.
        uploadMod(token, policyId, tag + " B");
        assertThat(report(agent, Map.of("jvcRulesMd5", md5)).get("status").asText()).isEqualTo("RULES_UPDATE_PENDING");
        // The key-based assignment at onboarding is recorded as application activity.
        assertThat(read(call(token, get("/api/applications/" + appId + "/activity"), null)).get("eventsCount")
                .findValuesAsText("type")).contains("INSTANCE_AUTO_ASSIGNED");
    }

    @Test
    void olderApisOnboardAndReportAndAKeyOnlyAssignsWhenEnabled() throws Exception {
        String token = adminToken();
        // An onboarding body without an fqdn is rejected.
        mvc.perform(post("/api/2/agents").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"x\"}"))
                .andExpect(status().isBadRequest());
        int appId = createApplication(token, Map.of("name", tag, "operatingSystem", "LINUX"));
        // Disabling the key still returns it, and a disabled key can be used for onboarding but
        // assigns nothing.
        String key = read(call(token, put("/api/applications/" + appId + "/application-key/enable"),
                Map.of("appKeyEnabled", false))).get("applicationKey").asText();

        // The two older onboarding routes: version 0 with the key and version 1 without any.
        JsonNode v0 = onboard("/api/nodes", Map.of("fqdn", tag, "hostJavaVersion", "1.8", "controllerKey", key));
        JsonNode v1 = onboard("/api/1/agents", Map.of("fqdn", tag, "runtimeVersion", "21", "version", "23.0.0"));
        // Version 0 takes the node id in the path rather than from the credentials.
        JsonNode v0Status = read(asAgent(v0, put("/api/nodes/" + v0.get("nodeId") + "/status"), Map.of())
                .andExpect(status().isOk()));
        // The disabled key left the instance unassigned.
        assertThat(v0Status.get("status").asText()).isEqualTo("UNASSIGNED");
        JsonNode v1Status = read(asAgent(v1, put("/api/1/agents/status"),
                Map.of("eventWriteStatus", "OK", "eventBufferSize", 101)).andExpect(status().isOk()));
        assertThat(v1Status.get("apiVersions").isNull()).isTrue();
        JsonNode instance = read(call(token, get("/api/instances/" + v1.get("nodeId")), null));
        // An eventWriteStatus of OK from the agent is shown as AWAITING_DELIVERY, and the
        // runtimeVersion given at onboarding is stored under container.
        assertThat(instance.get("eventWriteStatus").asText()).isEqualTo("AWAITING_DELIVERY");
        assertThat(instance.at("/container/runtimeVersion").asText()).isEqualTo("21");
        assertThat(instance.get("online").asBoolean()).isTrue();
        // An unassigned instance has no policy, so its rules file is served empty.
        assertThat(asAgent(v1, get("/api/1/agents/file/jvc.rules"), null).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray()).isEmpty();

        // Once the key is enabled again, the same key assigns a newly onboarded instance to the
        // application.
        call(token, put("/api/applications/" + appId + "/application-key/enable"), Map.of("appKeyEnabled", true));
        JsonNode assigned = onboard("/api/nodes", Map.of("fqdn", tag, "controllerKey", key));
        assertThat(read(call(token, get("/api/instances/" + assigned.get("nodeId")), null)).at("/application/id").asInt())
                .isEqualTo(appId);
    }

    @Test
    void agentEndpointsRefuseUsersOtherAgentsAndDeletedInstances() throws Exception {
        String token = adminToken();
        JsonNode a = onboard("/api/2/agents", Map.of("fqdn", tag));
        JsonNode b = onboard("/api/2/agents", Map.of("fqdn", tag));
        // A user token cannot use agent endpoints.
        call(token, put("/api/2/agents/status"), Map.of()).andExpect(status().isForbidden());
        // Agent a's credentials are refused when the path or query names agent b's node, and
        // accepted for its own.
        asAgent(a, put("/api/nodes/" + b.get("nodeId") + "/status"), Map.of()).andExpect(status().isForbidden());
        asAgent(a, get("/api/files/jvc.rules?nodeId=" + b.get("nodeId")), null).andExpect(status().isForbidden());
        asAgent(a, get("/api/files/jvc.rules?nodeId=" + a.get("nodeId")), null).andExpect(status().isOk());
        // Only known rule files are served; other names answer 404.
        asAgent(a, get("/api/2/agents/file/other.txt"), null).andExpect(status().isNotFound());
        // Agent credentials do not reach the user API.
        asAgent(a, get("/api/applications"), null).andExpect(status().isForbidden());
        // Basic authentication with a user's name and password is refused outright, as is an agent
        // id with a wrong password.
        asAgent(objectMapper.createObjectNode().put("nodeId", "admin").put("password", ADMIN_PASSWORD),
                get("/api/policies"), null).andExpect(status().isUnauthorized());
        asAgent(objectMapper.createObjectNode().put("nodeId", b.get("nodeId").asInt()).put("password", "wrong"),
                put("/api/2/agents/status"), Map.of()).andExpect(status().isUnauthorized());

        // After deletion, the old credentials still authenticate but are forbidden, 403 rather
        // than 401.
        call(token, delete("/api/instances/" + a.get("nodeId")), null).andExpect(status().isNoContent());
        asAgent(a, put("/api/2/agents/status"), Map.of()).andExpect(status().isForbidden());
    }

    @Test
    void applicationsAndInstancesAreManagedByAdmin() throws Exception {
        String token = adminToken();
        int appId = createApplication(token, Map.of("name", tag, "operatingSystem", "LINUX"));
        // The uppercase copy of an existing name counts as a duplicate, and operatingSystem is
        // required.
        call(token, post("/api/applications"), Map.of("name", tag.toUpperCase(), "operatingSystem", "LINUX"))
                .andExpect(status().isBadRequest());
        call(token, post("/api/applications"), Map.of("name", tag + "x")).andExpect(status().isBadRequest());
        String oldKey = read(call(token, get("/api/applications/" + appId + "/application-key"), null))
                .get("applicationKey").asText();
        // A PUT on the key generates a new one.
        assertThat(read(call(token, put("/api/applications/" + appId + "/application-key"), null))
                .get("applicationKey").asText()).isNotEqualTo(oldKey);
        JsonNode updated = read(call(token, put("/api/applications/" + appId),
                Map.of("name", tag + "b", "operatingSystem", "LINUX", "purgeIntervalInHours", 1)).andExpect(status().isOk()));
        assertThat(updated.get("purgeIntervalInHours").asInt()).isEqualTo(1);
        call(token, put("/api/applications/" + appId + "/discovery/settings"), Map.of("discoveryEnabled", "DISABLED"))
                .andExpect(status().isNoContent());
        // findParents collects every object with a name field, so some listed application must
        // show both the new name and the discovery setting.
        assertThat(read(call(token, get("/api/applications"), null)).findParents("name")).anySatisfy(application -> {
            assertThat(application.get("name").asText()).isEqualTo(tag + "b");
            assertThat(application.get("discoveryEnabled").asText()).isEqualTo("DISABLED");
        });

        int one = onboard("/api/2/agents", Map.of("fqdn", tag)).get("nodeId").asInt();
        int two = onboard("/api/2/agents", Map.of("fqdn", tag)).get("nodeId").asInt();
        // Both instances are assigned, then the second is unassigned, leaving only the first.
        call(token, put("/api/applications/" + appId + "/instances"), Map.of("assign", List.of(one, two)))
                .andExpect(status().isOk());
        call(token, put("/api/applications/" + appId + "/instances"), Map.of("unassign", List.of(two)));
        assertThat(ids(read(call(token, get("/api/instances?applicationIds=" + appId), null)))).containsExactly(one);
        // Nothing has reported synced rules, so filtering by RULES_IN_SYNC finds none.
        assertThat(read(call(token, get("/api/instances?applicationIds=" + appId + "&status=RULES_IN_SYNC"), null))).isEmpty();
        // An application that still has an instance assigned cannot be deleted.
        call(token, delete("/api/applications/" + appId), null).andExpect(status().isBadRequest());

        // Setting an alias keeps the former name, which came from the fqdn and so starts with the
        // tag.
        JsonNode renamed = read(call(token, put("/api/instances/" + two), Map.of("alias", tag + "-alias")));
        assertThat(renamed.get("previousName").asText()).startsWith(tag);
        assertThat(read(call(token, get("/api/instances?search=" + tag + "-alias"), null))).hasSize(1);
        // Moving an instance to an application id that does not exist answers 404.
        call(token, put("/api/instances/" + two), Map.of("applicationId", 999999)).andExpect(status().isNotFound());
        call(token, put("/api/instances/" + two + "/discovery/settings"), Map.of("discoveryEnabled", "ENABLED"))
                .andExpect(status().isNoContent());
        // Several ids are deleted in one call, given comma-separated.
        call(token, delete("/api/instances?ids=" + one + "," + two), null).andExpect(status().isNoContent());
        // Deletion is soft: the instance is still readable, flagged as deleted.
        assertThat(read(call(token, get("/api/instances/" + two), null)).get("deleted").asBoolean()).isTrue();
        // Undeleting brings it back without an application, so it is UNASSIGNED.
        JsonNode undeleted = read(call(token, put("/api/instances/" + two), Map.of("undelete", true)));
        assertThat(undeleted.get("status").asText()).isEqualTo("UNASSIGNED");
        // Instance one is deleted and two is unassigned, so nothing holds the application any more
        // and deletion now succeeds.
        call(token, delete("/api/applications/" + appId), null).andExpect(status().isNoContent());
    }

    @Test
    void teamUserOnlyReachesTheApplicationsAndInstancesOfItsTeam() throws Exception {
        String token = adminToken();
        // The team user is built straight through the repositories rather than over the API.
        Team team = new Team();
        team.setName(tag);
        team = teamRepository.save(team);
        UserAccount user = new UserAccount();
        user.setUsername(tag);
        user.setEmail(tag + "@localhost");
        user.setPassword(passwordEncoder.encode(ADMIN_PASSWORD));
        user.setAuthenticationType(AuthenticationType.DATABASE);
        user.setPasswordCreationDate(ZonedDateTime.now());
        user = userAccountRepository.save(user);
        TeamRole teamRole = new TeamRole(user, team);
        // The first stored role is given to the membership; saving the user again below persists
        // the team role it now holds.
        teamRole.setRole(userRoleRepository.findById(1).orElseThrow());
        user.addTeamRole(teamRole);
        userAccountRepository.save(user);

        int teamApp = createApplication(token, Map.of("name", tag, "operatingSystem", "LINUX", "teamId", team.getId()));
        int otherApp = createApplication(token, Map.of("name", tag + "o", "operatingSystem", "LINUX"));
        int instance = onboard("/api/2/agents", Map.of("fqdn", tag)).get("nodeId").asInt();
        // The password encoded above is ADMIN_PASSWORD, so the new user signs in with it.
        String member = login(tag, ADMIN_PASSWORD);

        // Of the two applications, the member sees only the one created with its team id.
        assertThat(ids(read(call(member, get("/api/applications"), null)))).containsExactly(teamApp);
        call(member, get("/api/applications/" + otherApp), null).andExpect(status().isForbidden());
        call(member, post("/api/applications"), Map.of("name", tag + "n", "operatingSystem", "LINUX"))
                .andExpect(status().isForbidden());
        // The member may move an instance into its team's application but not into another one,
        // and may not assign instances there either.
        call(member, put("/api/instances/" + instance), Map.of("applicationId", otherApp)).andExpect(status().isForbidden());
        call(member, put("/api/instances/" + instance), Map.of("applicationId", teamApp)).andExpect(status().isOk());
        call(member, put("/api/applications/" + otherApp + "/instances"), Map.of("assign", List.of(instance)))
                .andExpect(status().isForbidden());
    }

    @Test
    void purgeDeletesOnlyInstancesOfflineLongerThanTheirApplicationAllows() throws Exception {
        String token = adminToken();
        int appId = createApplication(token, Map.of("name", tag, "operatingSystem", "LINUX"));
        // Purge interval of 2 hours for assigned instances.
        call(token, put("/api/applications/" + appId), Map.of("name", tag, "operatingSystem", "LINUX", "purgeIntervalInHours", 2));
        int stale = onboard("/api/2/agents", Map.of("fqdn", tag)).get("nodeId").asInt();
        int recent = onboard("/api/2/agents", Map.of("fqdn", tag)).get("nodeId").asInt();
        int unassigned = onboard("/api/2/agents", Map.of("fqdn", tag)).get("nodeId").asInt();
        call(token, put("/api/applications/" + appId + "/instances"), Map.of("assign", List.of(stale, recent)));
        // Last status calls are moved back in the database: stale and unassigned 3 hours, recent 1
        // hour.
        jdbcTemplate.update("update instance set last_status_call_date = now() - interval '3 hours' where instance_id in (?, ?)",
                stale, unassigned);
        jdbcTemplate.update("update instance set last_status_call_date = now() - interval '1 hours' where instance_id = ?", recent);

        // Called directly rather than waiting for the schedule.
        instanceService.purgeOfflineInstances();

        // Rows are removed for good: stale, 3 hours against the allowed 2, is gone; recent, 1
        // hour, stays; unassigned stays because no application sets a limit for it.
        assertThat(jdbcTemplate.queryForList("select instance_id from instance where instance_id in (?, ?, ?)",
                Integer.class, stale, recent, unassigned)).containsExactlyInAnyOrder(recent, unassigned);
    }
}
