/*
 * Drives the self-service profile endpoints and team administration through MockMvc, using tokens
 * from the shared test support. It also calls the account service directly to check which roles a
 * new account may take. Each test makes its own users, and the role test inserts a team-only role
 * straight into the user_role table.
 */
package portal.domain.useraccount;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import portal.ApiTestSupport;
import portal.core.exception.ResourceNotFoundException;

class MeAndTeamsTest extends ApiTestSupport {

    @Autowired
    private UserAdminService userAdminService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void usersReadAndUpdateThemselves() throws Exception {
        createUser("me-user", "Me-User-Pass-1");
        String token = login("me-user", "Me-User-Pass-1");
        // A profile update carries the current password, and the response holds the changed user.
        call(token, put("/api/users/me"), Map.of("currentPassword", "Me-User-Pass-1", "firstName", "Renamed"))
            .andExpect(jsonPath("$.firstName").value("Renamed"));
        call(token, put("/api/users/me/theme"), Map.of("theme", "DARK")).andExpect(status().isNoContent());
        // A theme name outside the accepted set is refused with 400, and the read-back below shows
        // DARK still stored.
        call(token, put("/api/users/me/theme"), Map.of("theme", "PINK")).andExpect(status().isBadRequest());
        // The read-back shows the stored theme and has no password field in its JSON.
        call(token, get("/api/users/me"), null).andExpect(jsonPath("$.theme").value("DARK"))
            .andExpect(jsonPath("$.password").doesNotExist());
        // The UI config is read without any token and is expected to report that multi-tenant mode
        // is off.
        mvc.perform(get("/api/system-settings/ui-config")).andExpect(jsonPath("$.isMultiTenantMode").value(false));
    }

    @Test
    void teamsAreManagedWithTheirMembersAndRoles() throws Exception {
        String admin = adminToken();
        int member = createUser("team-member", "Team-Member-1").getId();
        int id = read(call(admin, post("/api/teams"), Map.of("name", "Red team")).andExpect(status().isCreated())).get("id").asInt();
        // Team names must be unique, so creating 'Red team' a second time gives 400.
        call(admin, post("/api/teams"), Map.of("name", "Red team")).andExpect(status().isBadRequest());
        call(admin, put("/api/teams/" + id), Map.of("name", "Red team 2")).andExpect(status().isNoContent());

        // Membership changes go through one PUT that takes usersToAdd or usersToRemove, with
        // roleId applying to the added users; role 1 is taken from the seed data.
        call(admin, put("/api/teams/" + id + "/users"), Map.of("usersToAdd", List.of(member), "roleId", 1))
            .andExpect(status().isNoContent());
        call(admin, get("/api/teams/" + id + "/users"), null).andExpect(jsonPath("$[0].username").value("team-member"));
        // An unknown role id for an existing member gives 404.
        call(admin, put("/api/teams/" + id + "/users/" + member), Map.of("roleId", 999)).andExpect(status().isNotFound());
        call(admin, put("/api/teams/" + id + "/users"), Map.of("usersToRemove", List.of(member)))
            .andExpect(status().isNoContent());
        call(admin, get("/api/teams/" + id + "/users"), null).andExpect(jsonPath("$").isEmpty());

        call(admin, delete("/api/teams/" + id), null).andExpect(status().isNoContent());
        // The JSONPath filter selects any team with the deleted id, and none may remain.
        call(admin, get("/api/teams"), null).andExpect(jsonPath("$[?(@.id == " + id + ")]").doesNotExist());
    }

    @Test
    void aNewAccountTakesAnOrgRoleAndNoTeamOnlyRole() {
        // RETURNING hands back the generated role id, so the test needs no second query.
        int teamRole = jdbcTemplate.queryForObject("INSERT INTO user_role (role_id, name, is_org_role, is_team_role)"
            + " VALUES (nextval('user_role_role_id_seq'), 'Team only', false, true) RETURNING role_id", Integer.class);
        CreateUserAccountRequest request = new CreateUserAccountRequest();
        // nanoTime keeps the username distinct from those left by earlier runs on the same
        // database.
        request.setUsername("new-" + System.nanoTime());
        request.setEmail(request.getUsername().get() + "@localhost");
        request.setAuthenticationType(AuthenticationType.DATABASE);
        request.setRoleId(teamRole);
        // A role that is only a team role is refused for an account and reported as not found, as
        // if no such org role existed.
        assertThatThrownBy(() -> userAdminService.createUiUserAccount(request)).isInstanceOf(ResourceNotFoundException.class);
        request.setRoleId(1);
        // Role 1 is accepted and ends up on the created account.
        assertThat(userAdminService.createUiUserAccount(request).getRole().getId()).isEqualTo(1);
    }
}
