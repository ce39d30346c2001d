/*
 * Carries out team operations inside Spring transactions: create and rename with case-insensitive
 * duplicate-name checks, delete after detaching members, and membership changes made through
 * TeamRole links on user accounts. Each change writes a user-action log entry or sends
 * notifications through NotificationService, and updates set the team's lastUpdated time. User
 * lookups only match accounts that are not deleted and have no instance id, so other ids are
 * silently skipped in bulk adds and removes but rejected when changing one user's role. Changes to
 * loaded entities are written at commit rather than by explicit save calls.
 */
package portal.domain.team;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import portal.core.exception.DuplicatedEntityException;
import portal.core.exception.ErrorCode;
import portal.core.exception.ResourceNotFoundException;
import portal.domain.BaseCrudService;
import portal.domain.CreateEntityResponse;
import portal.domain.UserActionLogger;
import portal.domain.notification.NotificationService;
import portal.domain.notification.NotificationType;
import portal.domain.useraccount.TeamRole;
import portal.domain.useraccount.UserAccount;
import portal.domain.useraccount.UserAccountRepository;
import portal.domain.useraccount.UserRole;
import portal.domain.useraccount.UserRoleRepository;

@Service
@Transactional
public class TeamService extends BaseCrudService<Team, TeamRequest, TeamRepository> {

    private static final Logger LOG = LoggerFactory.getLogger(TeamService.class);

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private UserAccountRepository userAccountRepository;

    @Autowired
    private UserRoleRepository userRoleRepository;

    @Autowired
    private UserActionLogger<Team> logger;

    public List<Team> loadAll() {
        return repository.findAll();
    }

    public CreateEntityResponse<Integer> create(TeamRequest request) {
        // The match ignores case, so an existing "Ops" blocks creating "ops".
        if (repository.findOneByNameIgnoreCase(request.getName()).isPresent()) {
            throw new DuplicatedEntityException(ErrorCode.DUPLICATED_TEAM,
                    String.format("A %s with the name '%s' already exists.", "team", request.getName()));
        }

        Team savedTeam = repository.save(new Team(request));
        logger.logEntityCreated(LOG, savedTeam);
        notificationService.sendNotification(savedTeam, NotificationType.TEAM_CREATED);
        return new CreateEntityResponse<>(savedTeam);
    }

    @Override
    public Team update(Integer teamId, TeamRequest request) {
        Team team = load(teamId);
        Optional<Team> existingTeam = repository.findOneByNameIgnoreCase(request.getName());
        // A match with the same id is the team itself, so keeping or re-casing its own name
        // passes; renaming team 5 from "Ops" to "OPS" finds team 5 and continues.
        if (existingTeam.isPresent() && !existingTeam.get().getId().equals(team.getId())) {
            throw new DuplicatedEntityException(ErrorCode.DUPLICATED_TEAM,
                    String.format("A %s with the name '%s' already exists.", "team", request.getName()));
        }

        // No save follows: the team was loaded in this transaction, so these changes are flushed
        // on commit.
        team.setName(request.getName());
        team.setDescription(request.getDescription());
        team.setLastUpdated(ZonedDateTime.now());

        logger.logEntityUpdated(LOG, team);
        notificationService.sendTeamNotification(team, NotificationType.TEAM_UPDATED);
        return team;
    }

    @Override
    public void delete(Integer teamId) {
        Team team = load(teamId);

        // Members are fetched and unlinked before the base delete removes the team, and the list
        // is kept so each former member is notified afterwards.
        List<UserAccount> teamUsers = getTeamUsers(teamId);
        teamUsers.forEach(user -> user.removeTeam(team));

        super.delete(teamId);
        notificationService.sendNotification(team, NotificationType.TEAM_DELETED);
        teamUsers.forEach(user -> notificationService.sendUserTeamsUpdatedNotification(user));
    }

    public List<UserAccount> getTeamUsers(Integer teamId) {
        return userAccountRepository.findUserAccountsByTeamRolesTeamIdAndDeletedFalseAndInstanceIdIsNull(teamId);
    }

    public void updateTeamUsers(Integer teamId, TeamRequest request) {
        Team team = load(teamId);

        // Absent and empty sets are both skipped, so a request may add, remove, do both or
        // neither; adds run before removes.
        if (request.getUsersToAdd().isPresent() && !CollectionUtils.isEmpty(request.getUsersToAdd().get())) {
            addUsersToTeam(team, request.getUsersToAdd().get(), request.getRoleId());
        }

        if (request.getUsersToRemove().isPresent() && !CollectionUtils.isEmpty(request.getUsersToRemove().get())) {
            removeUsersFromTeam(team, request.getUsersToRemove().get());
        }

        team.setLastUpdated(ZonedDateTime.now());
        logger.logEntityUpdated(LOG, team);
    }

    // the request adds the users for the selected role
    private void addUsersToTeam(Team team, Set<Integer> userIds, int roleId) {
        List<TeamRole> teamRolesAdded = new ArrayList<>();
        // The role is looked up once and shared by every new TeamRole; an unknown role id fails
        // the request before any user is changed.
        UserRole role = userRoleRepository.findById(roleId)
                .orElseThrow(() -> new ResourceNotFoundException(String.format("Record with id '%d' doesn't exist.", roleId)));

        // Ids of missing, deleted or instance-bound users are skipped without error, and only
        // links actually created reach the team notification.
        userIds.forEach(userId -> userAccountRepository.findByIdAndDeletedFalseAndInstanceIdIsNull(userId)
                .ifPresent(user -> {
                    TeamRole teamRole = new TeamRole(user, team);
                    teamRole.setRole(role);
                    user.addTeamRole(teamRole);
                    teamRolesAdded.add(teamRole);
                    notificationService.sendUserTeamsUpdatedNotification(user);
                }));

        notificationService.sendTeamUsersAddedNotification(team, teamRolesAdded);
    }

    private void removeUsersFromTeam(Team team, Set<Integer> userIds) {
        userIds.forEach(userId -> userAccountRepository.findByIdAndDeletedFalseAndInstanceIdIsNull(userId)
                .ifPresent(user -> {
                    user.removeTeam(team);
                    notificationService.sendUserTeamsUpdatedNotification(user);
                }));

        // Unlike the add path, the team notification receives every requested id, including ids
        // skipped above.
        notificationService.sendTeamUsersRemovedNotification(team, userIds);
    }

    /**
     * Updates the role for the given user within the team.
     */
    public void updateUserTeamRole(Integer id, Integer userId, RoleRequest request) {
        Team team = load(id);
        // Unlike the bulk methods, an unknown, deleted or instance-bound user here raises
        // ResourceNotFoundException.
        UserAccount user = userAccountRepository.findByIdAndDeletedFalseAndInstanceIdIsNull(userId)
                .orElseThrow(() -> new ResourceNotFoundException(String.format("Record with id '%d' doesn't exist.", userId)));

        UserRole role = userRoleRepository.findById(request.getRoleId())
                .orElseThrow(() -> new ResourceNotFoundException(String.format("Record with id '%d' doesn't exist.", request.getRoleId())));

        user.updateTeamRole(team, role);
        team.setLastUpdated(ZonedDateTime.now());

        logger.logEntityUpdated(LOG, team);
        notificationService.sendUserTeamsUpdatedNotification(user);
        notificationService.sendTeamUsersUpdatedNotification(team, user, role);
    }
}
