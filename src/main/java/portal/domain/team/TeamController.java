/*
 * REST endpoints under /api/teams for listing, creating, updating and deleting teams and for
 * managing which users belong to a team and with which role. Each handler passes straight to
 * TeamService; create and update first run two validation passes over the request body, while the
 * membership endpoints hand the body on without them. Create answers 201 with the new id, and the
 * write endpoints that return nothing answer 204.
 */
package portal.domain.team;

import com.fasterxml.jackson.annotation.JsonView;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import portal.core.annotations.UnusedByUI;
import portal.core.exception.DuplicatedEntityException;
import portal.core.exception.ErrorCode;
import portal.domain.CreateEntityResponse;
import portal.domain.GroupValidator;
import portal.domain.Views;
import portal.domain.useraccount.UserAccount;

@RestController
@RequestMapping(value = "/api/teams", produces = MediaType.APPLICATION_JSON_VALUE)
public class TeamController {

    @Autowired
    private TeamService teamService;

    @GetMapping
    public List<Team> loadAll() {
        return teamService.loadAll();
    }

    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public CreateEntityResponse<Integer> create(@RequestBody TeamRequest request) throws DuplicatedEntityException {
        // The first pass checks only constraints in the create group, such as the non-blank name,
        // and reports failures as MANDATORY_FIELD; the second call, with no group given, reports
        // its failures as FIELD_FORMAT.
        GroupValidator.validateFields(request, ErrorCode.MANDATORY_FIELD, TeamRequest.CreateTeamValidation.class);
        GroupValidator.validateFields(request, ErrorCode.FIELD_FORMAT);
        return teamService.create(request);
    }

    @PutMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void update(@PathVariable Integer id, @RequestBody TeamRequest request) throws DuplicatedEntityException {
        // Same two passes as create but with the update group, so a blank name is rejected on
        // rename as well.
        GroupValidator.validateFields(request, ErrorCode.MANDATORY_FIELD, TeamRequest.UpdateTeamValidation.class);
        GroupValidator.validateFields(request, ErrorCode.FIELD_FORMAT);
        teamService.update(id, request);
    }

    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void delete(@PathVariable Integer id) {
        teamService.delete(id);
    }

    @GetMapping("/{id}/users")
    @JsonView(Views.Restricted.class)
    @UnusedByUI
    public List<UserAccount> getTeamUsers(@PathVariable Integer id) {
        return teamService.getTeamUsers(id);
    }

    @PutMapping("/{id}/users")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateTeamUsers(@PathVariable Integer id, @RequestBody TeamRequest request) {
        // No validation pass runs here; the service skips add and remove sets that are absent or
        // empty.
        teamService.updateTeamUsers(id, request);
    }

    @PutMapping("/{id}/users/{userId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateUserTeamRole(@PathVariable Integer id, @PathVariable Integer userId,
            @Valid @RequestBody RoleRequest request) {
        teamService.updateUserTeamRole(id, userId, request);
    }
}
