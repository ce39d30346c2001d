/*
 * Exercises the policy, mod and rule endpoints over MockMvc as an administrator, then reads each
 * policy's generated rules file back through the ARMR reader to check what the API changed. The
 * helpers create policies, attach mods built from the two-rule app text, look up rule ids and
 * fetch the rules file, and the three tests chain them. policiesJob covers copying, renaming,
 * applications and enabling or disabling rules and mods. modsJob covers parsing, validation,
 * renaming and deletion of mods, and rulesWizardJob covers rules built from typed wizard bodies.
 * Each test starts with a fresh admin token from the @BeforeEach method.
 */
package portal.domain.policy;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import armrlang.api.core.ArmrApp;
import armrlang.java.parser.StringArmrAppReader;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import portal.ApiTestSupport;

/** Policies, mods and wizard rules through the API, with the rules file read back by the ARMR reader. */
class PolicyArmrApiTest extends ApiTestSupport {

    /**
     * Two rule blocks that app() nests in one app, so each mod built from it reports rulesCount 2:
     * a protecting SQL-injection rule named "Block SQLi" that carries owner metadata, and a header
     * rule named "No frames".
     */
    static final String SQL = "sql \"Block SQLi\" {vendor: {name: mysql} inputs: [http] injection: {successful: true}"
            + " action: {type: protect, severity: high} metadata: {owner: \"db\"}}";
    static final String HDR = "http \"No frames\" {io: response uris: [\"/*\"] action: {type: detect, severity: low,"
            + " target: http_response, attribute: set_header, config: {X-Frame-Options: \"DENY\"}}}";

    String token;
    /**
     * JUnit builds a new instance for each test, so every test gets its own suffix. Appending it
     * to policy, rule and application names keeps repeated runs against the same database clear of
     * the duplicate-name checks.
     */
    String u = "-" + System.nanoTime();

    @BeforeEach
    void signIn() throws Exception {
        token = adminToken();
    }

    /**
     * Wraps both rule blocks in an app with the given name and version plus CVSS metadata. The
     * /metadata endpoints and the rules-file checks look for that CVSS entry.
     */
    static String app(String name, String version) {
        return "app \"" + name + "\" {version: " + version + " metadata: {cvss: {score: 9.8, version: 3.1, vector: \"AV:N\"}} "
                + SQL + HDR + "}";
    }

    /**
     * Creates a policy named with the test suffix and returns its id after expecting 201. A
     * non-null original sends originalPolicyId, which makes the new policy a copy that carries the
     * original's mods.
     */
    int policy(String name, Integer original) throws Exception {
        Map<String, Object> body = new HashMap<>(Map.of("name", name + u));
        if (original != null) body.put("originalPolicyId", original);
        return read(call(token, post("/api/policies"), body).andExpect(status().isCreated())).get("id").asInt();
    }

    /**
     * Posts a one-element list holding an enabled mod and returns the parsed body without checking
     * the status. Callers can therefore read either the created mods under /mods or an
     * errorCode/errorMessage from a rejected mod.
     */
    JsonNode addMod(int policyId, String name, String content) throws Exception {
        return read(call(token, post("/api/policies/" + policyId + "/mods"),
                List.of(Map.of("modName", name, "enabled", true, "content", content))));
    }

    /**
     * Linear search by exact rule name. A missing name fails the test with that name as the
     * message, rather than returning a default id.
     */
    int ruleId(JsonNode rules, String name) {
        for (JsonNode r : rules) if (r.get("name").asText().equals(name)) return r.get("id").asInt();
        throw new AssertionError(name);
    }

    /** The policy's rules file, which must parse back; one string per app. */
    List<String> rulesFile(int policyId) throws Exception {
        // Expects 200 even when the policy has no enabled content.
        String text = call(token, get("/api/policies/" + policyId + "/rules-file"), null).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        // A blank file maps to an empty list. Otherwise every app is parsed and re-rendered with
        // toString, so assertions see the reader's own layout (two-space indent and "version: " on
        // the second line), which also proves the file parses.
        return text.isBlank() ? List.of() : new StringArmrAppReader(text).readApps().stream().map(ArmrApp::toString).toList();
    }

    @Test
    void policiesJob() throws Exception {
        int p = policy("Pol", null);
        // The response holds a list of created mods; entry 0 carries the saved mod and its parsed
        // rules.
        JsonNode mod = addMod(p, "Mod A", app("x", "1.2")).at("/mods/0");
        int modId = mod.at("/mod/id").asInt(), sqlRule = ruleId(mod.get("rules"), "Block SQLi");
        // Copying happens after the mod is added, so the copy must already show Mod A with its two
        // rules.
        int copy = policy("Copy", p);
        call(token, get("/api/policies/" + copy + "/mods"), null).andExpect(jsonPath("$[0].name").value("Mod A"))
                .andExpect(jsonPath("$[0].rulesCount").value(2));
        // A JsonPath filter on the id finds this policy among every policy in the database.
        call(token, get("/api/policies"), null).andExpect(jsonPath("$[?(@.id==" + p + ")].name").value("Pol" + u));
        call(token, put("/api/policies/" + p), Map.of("name", "Pol2" + u, "description", "d")).andExpect(status().isOk());
        call(token, get("/api/policies/" + p), null).andExpect(jsonPath("$.name").value("Pol2" + u));
        // "pol2" differs from the renamed "Pol2" only in case and is still refused with
        // DUPLICATED_POLICY, so the name check ignores case.
        call(token, put("/api/policies/" + copy), Map.of("name", "pol2" + u))
                .andExpect(jsonPath("$.errorCode").value("DUPLICATED_POLICY"));

        int appId = read(call(token, post("/api/applications"), Map.of("name", "App" + u, "operatingSystem", "LINUX",
                "database", "MYSQL"))).get("id").asInt();
        // Applying the copy sets the application's policyId, which the next line reads back.
        call(token, put("/api/policies/" + copy + "/applications"), Map.of("applicationsToApply", List.of(appId)))
                .andExpect(status().isOk());
        call(token, get("/api/applications/" + appId), null).andExpect(jsonPath("$.policyId").value(copy));
        // Naming the same application in both the apply and detach lists is refused as a whole,
        // with the error in the first list entry.
        call(token, put("/api/policies/" + copy + "/applications"), Map.of("applicationsToApply", List.of(appId),
                "applicationsToDetach", List.of(appId))).andExpect(jsonPath("$[0].errorCode").value("APPLICATIONS_APPLY_DETACH"));

        // Only one app is expected, because p has a single enabled mod and each mod becomes one
        // app in the file.
        assertThat(rulesFile(p)).singleElement().asString().contains("Block SQLi", "No frames", "cvss");
        // Disabling one rule drops just that rule block from the file while its sibling stays.
        call(token, put("/api/policies/" + p + "/rules"), Map.of("rulesToDisable", List.of(sqlRule))).andExpect(status().isOk());
        assertThat(rulesFile(p)).singleElement().asString().contains("No frames").doesNotContain("Block SQLi");
        // With its only mod disabled the file renders blank, which rulesFile turns into an empty
        // list.
        call(token, put("/api/policies/" + p + "/mods"), Map.of("modsToDisable", List.of(modId))).andExpect(status().isOk());
        assertThat(rulesFile(p)).isEmpty();
        // Enabling and disabling the same mod in one request is refused with MODS_ENABLE_DISABLE.
        call(token, put("/api/policies/" + p + "/mods"), Map.of("modsToEnable", List.of(modId), "modsToDisable", List.of(modId)))
                .andExpect(jsonPath("$[0].errorCode").value("MODS_ENABLE_DISABLE"));
        call(token, put("/api/policies/" + p + "/mods"), Map.of("modsToEnable", List.of(modId)));
        call(token, put("/api/policies/" + p + "/rules"), Map.of("rulesToEnable", List.of(sqlRule)));
        assertThat(rulesFile(p)).singleElement().asString().contains("Block SQLi", "No frames");
        // the copy kept its own mods and rules
        assertThat(rulesFile(copy)).singleElement().asString().contains("Block SQLi", "No frames");

        // a policy with mods and an application can be deleted; the application is detached
        call(token, delete("/api/policies/" + copy), null).andExpect(status().isNoContent());
        // Deleting the copy removes it, and its applications lose their policyId, as the next line
        // checks.
        call(token, get("/api/policies/" + copy), null).andExpect(status().isNotFound());
        call(token, get("/api/applications/" + appId), null).andExpect(jsonPath("$.policyId").doesNotExist());
    }

    @Test
    void modsJob() throws Exception {
        int p = policy("Mods", null), other = policy("Other", null);
        call(token, post("/api/policies/" + p + "/mods/test"), Map.of("content", app("Parsed", "1.2")))
                .andExpect(jsonPath("$[0].name").value("Parsed")).andExpect(jsonPath("$[0].rulesCount").value(2))
                .andExpect(jsonPath("$[0].rules[?(@.name=='No frames')].ruleType").value("SET_HEADER"));
        call(token, get("/api/policies/" + p + "/mods"), null).andExpect(jsonPath("$.length()").value(0));

        int modId = addMod(p, "Mod A", app("x", "1.2")).at("/mods/0/mod/id").asInt();
        // Unclosed braces make the content unparseable, which gives INVALID_ARMR_FILE.
        assertThat(addMod(p, "bad", "app \"b\" {version: 1.2 sql \"s\" {").get("errorCode").asText()).isEqualTo("INVALID_ARMR_FILE");
        // Version 2.0 is refused, and the message names the accepted range 1.0 to 1.9.
        assertThat(addMod(p, "bad", "app \"b\" {version: 2.0}").get("errorMessage").asText()).contains("1.0 and 1.9");
        // An app name containing a comma is refused as an invalid file.
        assertThat(addMod(p, "bad", "app \"b,c\" {version: 1.2}").get("errorCode").asText()).isEqualTo("INVALID_ARMR_FILE");
        // "mod a" clashes with the existing "Mod A", so mod names are unique per policy regardless
        // of case.
        assertThat(addMod(p, "mod a", app("x", "1.2")).get("errorCode").asText()).isEqualTo("DUPLICATED_MOD");
        // Leaving out "enabled" gives a validation error whose first entry names the missing field
        // as expectedValue.
        call(token, post("/api/policies/" + p + "/mods"), List.of(Map.of("modName", "n", "content", app("x", "1.2"))))
                .andExpect(jsonPath("$[0].expectedValue").value("enabled"));

        call(token, get("/api/policies/" + p + "/mods?enabled=false"), null).andExpect(jsonPath("$.length()").value(0));
        // Searching "MOD" finds "Mod A", so the search ignores case.
        call(token, get("/api/policies/" + p + "/mods?search=MOD"), null).andExpect(jsonPath("$[0].id").value(modId));
        call(token, put("/api/policies/" + p + "/mods/" + modId), Map.of("modName", "Renamed", "version", "1.3"))
                .andExpect(status().isOk());
        call(token, get("/api/policies/" + p + "/mods/" + modId), null).andExpect(jsonPath("$.name").value("Renamed"))
                .andExpect(jsonPath("$.version").value("1.3"));
        assertThat(rulesFile(p).get(0)).startsWith("app \"Renamed\" {\n  version: 1.3");
        // The mod's metadata endpoint returns the app-level metadata, here the CVSS score from
        // app().
        call(token, get("/api/policies/" + p + "/mods/" + modId + "/metadata"), null)
                .andExpect(jsonPath("$.cvss.score").value(9.8));
        // Asking for a mod through a policy that doesn't own it gives 400.
        call(token, get("/api/policies/" + other + "/mods/" + modId), null).andExpect(status().isBadRequest());
        call(token, get("/api/mods"), null).andExpect(jsonPath("$[?(@.id==" + modId + ")].policy.id").value(p));

        // Deleting the last mod leaves both the mod list and the rules file empty.
        call(token, delete("/api/policies/" + p + "/mods/" + modId), null).andExpect(status().isNoContent());
        call(token, get("/api/policies/" + p + "/mods"), null).andExpect(jsonPath("$.length()").value(0));
        assertThat(rulesFile(p)).isEmpty();
    }

    @Test
    void rulesWizardJob() throws Exception {
        int p = policy("Rules", null);
        // One wizard body per rule type, holding only that type's own fields. The loop adds the
        // fields every type shares.
        Map<String, Map<String, Object>> bodies = Map.of(
                "SQL", Map.of("vendorType", "mysql", "successfulAttempt", true, "failedAttempt", true, "newHttpResponseCode", true,
                        "inputTypes", List.of("http")),
                "CSRF", Map.of("csrfType", "SYNCHRONIZED_TOKENS", "paths", List.of("/a/*"), "tokenName", "t", "tokenType",
                        "SHARED", "methods", List.of("POST"), "ajaxValidate", true),
                "SET_HEADER", Map.of("paths", List.of("/*"), "headers", Map.of("X-Frame-Options", "DENY")),
                "SOCKET_ACCEPT", Map.of("host", "10.0.0.0/8", "fromPort", 80, "toPort", 443, "protectOption", "CLOSE"),
                "SOCKET_BIND", Map.of("onClientBind", true, "clientHost", "db.example", "clientFromPort", 5432, "clientToPort", 5432),
                "PATH_TRAVERSAL", Map.of("absolute", true, "relative", true, "inputTypes", List.of("http")),
                "XXE", Map.of("paths", List.of("http://t/*"), "referenceLimit", 10, "referenceExpansionLimit", 100));
        // Filled from the SQL iteration, because Map.of has no fixed order and the later DNS steps
        // need the SQL rule's mod.
        int modId = 0, sqlRule = 0;
        for (var e : bodies.entrySet()) {
            Map<String, Object> body = new HashMap<>(e.getValue());
            body.putAll(Map.of("name", e.getKey() + u, "actionType", "PROTECT", "severity", "HIGH", "logMessage", "m",
                    "stackTrace", true, "version", "1.2"));
            JsonNode rule = read(call(token, post("/api/policies/" + p + "/rules/" + e.getKey()), body)
                    .andExpect(status().isCreated()));
            assertThat(rule.at("/ruleType").asText()).isEqualTo(e.getKey());
            assertThat(rule.at("/mod/name").asText()).isEqualTo("Mod for " + e.getKey() + u);
            JsonNode back = read(call(token, get("/api/policies/" + p + "/rules/" + rule.get("id").asInt()), null));
            // Every field sent comes back unchanged from GET, compared as JSON trees so that
            // numbers, lists and nested maps match by value.
            body.forEach((k, v) -> assertThat(back.get(k)).as(k).isEqualTo(objectMapper.valueToTree(v)));
            if (e.getKey().equals("SQL")) {
                modId = rule.at("/mod/id").asInt();
                sqlRule = rule.get("id").asInt();
            }
        }
        // Seven wizard rules, each in its own new mod, give seven apps in the file.
        assertThat(rulesFile(p)).hasSize(7);

        // Sending modId puts the DNS rule into the SQL rule's existing mod instead of creating
        // one.
        Map<String, Object> dns = new HashMap<>(Map.of("name", "dns" + u, "modId", modId, "actionType", "DETECT",
                "severity", "LOW", "version", "1.4", "host", "x.example"));
        int dnsRule = read(call(token, post("/api/policies/" + p + "/rules/DNS"), dns).andExpect(status().isCreated()))
                .get("id").asInt();
        // Posting the same body again is refused with DUPLICATED_RULE because the name is already
        // used.
        call(token, post("/api/policies/" + p + "/rules/DNS"), dns).andExpect(jsonPath("$.errorCode").value("DUPLICATED_RULE"));
        // Without severity, under a fresh name, the generated rule is refused as
        // INVALID_ARMR_FILE, so severity is required.
        dns.remove("severity");
        dns.put("name", "other");
        call(token, post("/api/policies/" + p + "/rules/DNS"), dns).andExpect(jsonPath("$.errorCode").value("INVALID_ARMR_FILE"));
        // The SQL mod now holds exactly two rules, SQL and DNS; neither refused post added one.
        call(token, get("/api/policies/" + p + "/rules?modId=" + modId), null).andExpect(jsonPath("$.length()").value(2));

        dns.putAll(Map.of("name", "dns2" + u, "severity", "HIGH", "version", "1.5"));
        // Updating through the typed DNS path answers 204, and GET shows the new name, severity
        // and version.
        call(token, put("/api/policies/" + p + "/rules/DNS/" + dnsRule), dns).andExpect(status().isNoContent());
        call(token, get("/api/policies/" + p + "/rules/" + dnsRule), null).andExpect(jsonPath("$.name").value("dns2" + u))
                .andExpect(jsonPath("$.severity").value("HIGH")).andExpect(jsonPath("$.version").value("1.5"));
        // Renaming the DNS rule to the SQL rule's name is refused as a duplicate.
        dns.put("name", "SQL" + u);
        call(token, put("/api/policies/" + p + "/rules/DNS/" + dnsRule), dns)
                .andExpect(jsonPath("$.errorCode").value("DUPLICATED_RULE"));
        // The DNS rule and the SQL rule render in the same app, since they share a mod, and that
        // app carries the updated version 1.5.
        assertThat(rulesFile(p)).filteredOn(a -> a.contains("dns2" + u)).singleElement().asString()
                .contains("version: 1.5", "SQL" + u);

        // Adds a two-rule mod and keeps the id of its SQL rule, the one that carries owner
        // metadata.
        int withMeta = ruleId(addMod(p, "With meta", app("m", "1.2")).at("/mods/0/rules"), "Block SQLi");
        // Ten rules: seven from the wizard, the DNS rule, and the two from the added mod.
        call(token, get("/api/policies/" + p + "/rules"), null).andExpect(jsonPath("$.length()").value(10));
        // The global rule list nests each rule's mod and that mod's policy.
        call(token, get("/api/rules"), null).andExpect(jsonPath("$[?(@.id==" + dnsRule + ")].mod.policy.id").value(p));
        call(token, get("/api/policies/" + p + "/rules/" + withMeta + "/metadata"), null)
                .andExpect(jsonPath("$.owner").value("db"));

        call(token, delete("/api/policies/" + p + "/rules/" + dnsRule), null).andExpect(status().isNoContent());
        call(token, get("/api/policies/" + p + "/rules/" + dnsRule), null).andExpect(status().isNotFound());
        // After deletion the DNS rule is gone from the file while the SQL rule in the same app
        // stays.
        assertThat(String.join("", rulesFile(p))).doesNotContain("dns2" + u).contains("SQL" + u);
        // PATCH is not a rule type the wizard accepts, so the request gives 400.
        call(token, post("/api/policies/" + p + "/rules/PATCH"), Map.of("name", "p", "version", "1.2"))
                .andExpect(status().isBadRequest());
    }
}
