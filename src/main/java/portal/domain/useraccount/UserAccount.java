/*
 * Persistent user account that also serves as the Spring Security UserDetails principal. A set
 * instanceId marks an agent account. isAgent then drives getAuthorities: agents get only the agent
 * authority, and everyone else gets the UI authority plus the codes of their org role's
 * permissions. Team membership lives in teamRoles, which cascades with orphan removal, so adding
 * to or removing from that set inserts or deletes team_role rows on flush. Team permissions are
 * checked separately through hasTeamPermission. Two transient fields carry per-request data that
 * is never stored.
 */
package portal.domain.useraccount;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonView;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

import portal.core.exception.ResourceNotFoundException;
import portal.domain.BaseEntity;
import portal.domain.Views;
import portal.domain.team.Team;

/**
 * A UI user (database, LDAP or SAML) or the account of an agent instance ({@link #isAgent()}).
 * <p>
 * It is the principal of the JWT session and of agent requests, and is used outside transactions:
 * every relation is loaded eagerly.
 */
@Entity
@Table(name = "user_account")
public class UserAccount extends BaseEntity<Integer> implements UserDetails {

    private static final long serialVersionUID = -8236457318844722431L;

    /** Authority of a fully authenticated UI session (see JwtAuthenticatedSession for UI_REQUIRES_MFA). */
    public static final String UI_USER_AUTHORITY = "UI_USER";
    /** Authority of an agent account (HTTP Basic instanceId:password). */
    public static final String AGENT_AUTHORITY = "AGENT";

    /**
     * allocationSize 1 takes one sequence value per insert. Fields marked with Views.Restricted
     * are included when a response is serialized with that view.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "user_account_seq_gen")
    @SequenceGenerator(name = "user_account_seq_gen", sequenceName = "user_account_user_account_id_seq",
            allocationSize = 1)
    @Column(name = "user_account_id")
    @JsonView(Views.Restricted.class)
    private Integer id;

    @JsonView(Views.Restricted.class)
    private String username;

    @JsonIgnore
    private String password;

    @JsonView(Views.Restricted.class)
    private String email;

    @Column(name = "first_name")
    @JsonView(Views.Restricted.class)
    private String firstName;

    @Column(name = "last_name")
    @JsonView(Views.Restricted.class)
    private String lastName;

    @Column(name = "user_dn")
    private String userDn;

    /**
     * Like resetPasswordToken below, kept out of JSON but stored and reachable through the query
     * paths.
     */
    @JsonIgnore
    @Column(name = "mfa_code")
    private String mfaCode;

    @Column(name = "password_creation_date")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssX")
    private ZonedDateTime passwordCreationDate;

    @JsonIgnore
    @Column(name = "reset_password_token", length = 1024)
    private String resetPasswordToken;

    /**
     * Declared as a Boolean object, so a null column loads as null; the getter turns that into
     * false.
     */
    @Column(name = "event_alert_email_subscription")
    private Boolean eventAlertEmailSubscription = false;

    @Enumerated(EnumType.STRING)
    private UserTheme theme;

    /**
     * New accounts default to DATABASE until a setter changes it.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "authentication_type")
    private AuthenticationType authenticationType = AuthenticationType.DATABASE;

    /**
     * Has no setter. isEnabled returns it, and Spring Security's standard checks refuse
     * authentication when it is false.
     */
    private boolean enabled = true;

    /**
     * Soft-delete flag: the UserAccountRepository finders skip rows where it is true.
     */
    @JsonIgnore
    private boolean deleted = false;

    /**
     * Never changes: its epoch millis are the 'uts' claim of every JWT issued for this user.
     */
    @Column(name = "creation_date")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssX")
    private ZonedDateTime creationDate = ZonedDateTime.now().truncatedTo(ChronoUnit.MILLIS);

    /**
     * Set for agent accounts only.
     */
    @Column(name = "instance_id")
    private Integer instanceId;

    /**
     * A null role makes hasPermission return false, and getAuthorities then returns only UI_USER.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "role_id")
    private UserRole role;

    /**
     * Loaded eagerly with the account. Removing an entry deletes its team_role row on flush.
     */
    @OneToMany(mappedBy = "userAccount", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    private Set<TeamRole> teamRoles = new HashSet<>();

    /**
     * Neither stored nor serialized; it lives only on this in-memory instance.
     */
    @Transient
    @JsonIgnore
    private String plaintextPassword;

    @Transient
    private boolean passwordExpirationReminder;

    /**
     * JPA needs this no-argument constructor to build instances when loading rows.
     */
    public UserAccount() {
    }

    /**
     * Detached snapshot of another account (e.g. the state before an update).
     */
    public UserAccount(UserAccount other) {
        // Copies every stored field plus passwordExpirationReminder; plaintextPassword is not
        // copied.
        this.id = other.id;
        this.username = other.username;
        this.password = other.password;
        this.email = other.email;
        this.firstName = other.firstName;
        this.lastName = other.lastName;
        this.userDn = other.userDn;
        this.mfaCode = other.mfaCode;
        this.passwordCreationDate = other.passwordCreationDate;
        this.resetPasswordToken = other.resetPasswordToken;
        this.eventAlertEmailSubscription = other.eventAlertEmailSubscription;
        this.theme = other.theme;
        this.authenticationType = other.authenticationType;
        this.enabled = other.enabled;
        this.deleted = other.deleted;
        this.creationDate = other.creationDate;
        this.instanceId = other.instanceId;
        this.role = other.role;
        // Only the set is new. Its TeamRole objects are shared with the other account, so calling
        // setRole on one entry changes both snapshots, and the role entity is shared too.
        this.teamRoles = new HashSet<>(other.teamRoles);
        this.passwordExpirationReminder = other.passwordExpirationReminder;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @JsonIgnore
    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @JsonView(Views.Restricted.class)
    public String getDisplayName() {
        // Joins the names with a space and trims. For example, firstName Ada with lastName null
        // gives "Ada", and both null gives an empty string, so the username is returned.
        String name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
        return name.isEmpty() ? username : name;
    }

    public String getUserDn() {
        return userDn;
    }

    public void setUserDn(String userDn) {
        this.userDn = userDn;
    }

    @JsonIgnore
    public String getMfaCode() {
        return mfaCode;
    }

    public void setMfaCode(String mfaCode) {
        this.mfaCode = mfaCode;
    }

    public ZonedDateTime getPasswordCreationDate() {
        return passwordCreationDate;
    }

    public void setPasswordCreationDate(ZonedDateTime passwordCreationDate) {
        this.passwordCreationDate = passwordCreationDate;
    }

    @JsonIgnore
    public String getResetPasswordToken() {
        return resetPasswordToken;
    }

    public void setResetPasswordToken(String resetPasswordToken) {
        this.resetPasswordToken = resetPasswordToken;
    }

    public boolean isEventAlertEmailSubscription() {
        // Boolean.TRUE.equals maps a null column to false, so callers never unbox null.
        return Boolean.TRUE.equals(eventAlertEmailSubscription);
    }

    /**
     * Takes a primitive, so this setter can never bring back a null.
     */
    public void setEventAlertEmailSubscription(boolean eventAlertEmailSubscription) {
        this.eventAlertEmailSubscription = eventAlertEmailSubscription;
    }

    public UserTheme getTheme() {
        return theme;
    }

    public void setTheme(UserTheme theme) {
        this.theme = theme;
    }

    public AuthenticationType getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(AuthenticationType authenticationType) {
        this.authenticationType = authenticationType;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public ZonedDateTime getCreationDate() {
        return creationDate;
    }

    public Integer getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(Integer instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * This check alone decides agent status; the role plays no part.
     */
    public boolean isAgent() {
        return instanceId != null;
    }

    public UserRole getRole() {
        return role;
    }

    public void setRole(UserRole role) {
        this.role = role;
    }

    public Set<TeamRole> getTeamRoles() {
        return teamRoles;
    }

    public String getPlaintextPassword() {
        return plaintextPassword;
    }

    public void setPlaintextPassword(String plaintextPassword) {
        this.plaintextPassword = plaintextPassword;
    }

    public boolean isPasswordExpirationReminder() {
        return passwordExpirationReminder;
    }

    public void setPasswordExpirationReminder(boolean passwordExpirationReminder) {
        this.passwordExpirationReminder = passwordExpirationReminder;
    }

    /**
     * @return true if the org role of this user grants the permission (team roles are not considered)
     */
    public boolean hasPermission(Permission permission) {
        // Only the org role counts: a team-level grant does not make this true.
        return role != null && role.hasPermission(permission);
    }

    /**
     * @return true if this user's role within the given team grants the permission
     */
    public boolean hasTeamPermission(Integer teamId, Permission permission) {
        // Returns false when teamId is null, when the user is not on that team, or when the
        // membership has no role. For example, membership of team 3 with a role lacking the
        // permission gives false for team 3.
        return teamId != null && findTeamRole(teamId)
                .map(teamRole -> teamRole.getRole() != null && teamRole.getRole().hasPermission(permission))
                .orElse(false);
    }

    public Set<Integer> getTeamIds() {
        // Collects into a set, so each team id appears once.
        return teamRoles.stream().map(teamRole -> teamRole.getTeam().getId()).collect(Collectors.toSet());
    }

    public boolean onTeam(Team team) {
        // Matches by team id, so a proxy or a detached copy of a member team counts. A null team
        // gives false.
        return team != null && findTeamRole(team.getId()).isPresent();
    }

    /**
     * Adds the team role, or changes the role if the user is already on that team.
     */
    public void addTeamRole(TeamRole teamRole) {
        // Looks up by team id. If the user is already on that team, only the role of the existing
        // entry is replaced and the passed TeamRole is discarded. For example, adding team 4 as
        // admin when the user is on team 4 as viewer makes that entry admin and keeps a single
        // entry.
        Optional<TeamRole> existing = findTeamRole(teamRole.getTeam().getId());
        if (existing.isPresent()) {
            existing.get().setRole(teamRole.getRole());
        } else {
            teamRoles.add(teamRole);
        }
    }

    public void removeTeam(Team team) {
        // Drops every entry for that team id; orphan removal then deletes the rows on flush.
        teamRoles.removeIf(teamRole -> teamRole.getTeam().getId().equals(team.getId()));
    }

    public void updateTeamRole(Team team, UserRole role) {
        // Throws ResourceNotFoundException when the user is not on the team, for example "User
        // 'bob' is not a member of team '7'."; otherwise it changes the role in place.
        findTeamRole(team.getId())
                .orElseThrow(() -> new ResourceNotFoundException(
                        String.format("User '%s' is not a member of team '%d'.", username, team.getId())))
                .setRole(role);
    }

    private Optional<TeamRole> findTeamRole(Integer teamId) {
        // Linear scan comparing ids with equals. A null teamId matches nothing; the first match is
        // returned.
        return teamRoles.stream().filter(teamRole -> teamRole.getTeam().getId().equals(teamId)).findFirst();
    }

    /**
     * Agents get {@value #AGENT_AUTHORITY}; UI users get {@value #UI_USER_AUTHORITY} plus the code
     * (e.g. "users:view") of every permission of their org role. Team permissions are not authorities:
     * they depend on the team and are checked by the *AccessControl beans.
     */
    @JsonIgnore
    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Agents return at this point, so an agent with a role still gets only AGENT.
        if (isAgent()) {
            return List.of(new SimpleGrantedAuthority(AGENT_AUTHORITY));
        }
        List<GrantedAuthority> authorities = new ArrayList<>();
        authorities.add(new SimpleGrantedAuthority(UI_USER_AUTHORITY));
        if (role != null) {
            // Permissions whose getPermission is null are skipped, so each authority carries a
            // real code.
            role.getPermissions().stream()
                    .map(UserPermission::getPermission)
                    .filter(permission -> permission != null)
                    .forEach(permission -> authorities.add(new SimpleGrantedAuthority(permission.getCode())));
        }
        return authorities;
    }

    @JsonIgnore
    @Override
    public boolean isAccountNonExpired() {
        // Always true, like the two checks below. Expiry and locking are therefore never refused
        // through these flags, leaving isEnabled as the only UserDetails check that can block an
        // account.
        return true;
    }

    @JsonIgnore
    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @JsonIgnore
    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public String toStringHook() {
        return ", username=" + username;
    }
}
