package portal.domain.useraccount;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.ZonedDateTime;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.crypto.password.PasswordEncoder;

import portal.ApiTestSupport;
import portal.core.exception.ErrorCode;
import portal.core.exception.ValidationError;
import portal.domain.systemsetting.PasswordValidation;
import portal.domain.systemsetting.PasswordValidationType;
import portal.domain.systemsetting.SecuritySettings;
import portal.domain.systemsetting.SystemSettingCode;
import portal.domain.systemsetting.SystemSettingRepository;
import portal.domain.systemsetting.SystemSettingService;
import portal.domain.team.Team;
import portal.domain.userpassword.PasswordHistory;
import portal.domain.userpassword.PasswordHistoryRepository;
import portal.domain.userpassword.PasswordValidatorService;

class AccountRulesTest extends ApiTestSupport {

    @Autowired
    private PasswordValidatorService passwordValidatorService;

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Autowired
    private PasswordHistoryRepository passwordHistoryRepository;

    @Autowired
    private SystemSettingRepository systemSettingRepository;

    @Autowired
    private SystemSettingService systemSettingService;

    @Autowired
    private UserAccountRepository userAccountRepository;

    private static Set<ErrorCode> codes(Set<ValidationError> errors) {
        return errors.stream().map(ValidationError::getErrorCode).collect(Collectors.toSet());
    }

    @Test
    void passwordComplexityFollowsTheRulesOrTheRegularExpression() {
        PasswordValidation rules = new PasswordValidation(PasswordValidationType.RULES, 8, true, true, true, true);
        assertThat(codes(passwordValidatorService.validatePasswordComplexity(rules, "abc")))
            .containsExactlyInAnyOrder(ErrorCode.PASSWORD_LENGTH_MIN, ErrorCode.PASSWORD_UPPERCASE,
                ErrorCode.PASSWORD_NUMERIC, ErrorCode.PASSWORD_SPECIAL);
        assertThat(passwordValidatorService.validatePasswordComplexity(rules, "Abcdef1!")).isEmpty();

        PasswordValidation regEx = new PasswordValidation(PasswordValidationType.REG_EX, 4, true, true, true, true);
        regEx.setPasswordRegEx("[a-z]+");
        assertThat(codes(passwordValidatorService.validatePasswordComplexity(regEx, "abc1")))
            .containsExactly(ErrorCode.PASSWORD_PATTERN);
        assertThat(passwordValidatorService.validatePasswordComplexity(regEx, "abcd")).isEmpty();
    }

    @Test
    void passwordHistoryRefusesTheCurrentAndTheLastPasswords() {
        UserAccount user = new UserAccount();
        user.setPassword(passwordEncoder.encode("Current-1"));
        SecuritySettings settings = new SecuritySettings.Builder(null)
            .with(builder -> builder.uniquePasswordHistoryCount = 3).build();
        assertThat(passwordValidatorService.validatePasswordHistory(settings, "Current-1", user)).isPresent();
        assertThat(passwordValidatorService.validatePasswordHistory(settings, "Other-1", user)).isEmpty();

        UserAccount admin = userAccountRepository.findById(1).orElseThrow();
        PasswordHistory history = new PasswordHistory();
        history.setUserAccountId(admin.getId());
        history.setPassword(passwordEncoder.encode("Previous-1"));
        history.setPasswordCreationDate(ZonedDateTime.now());
        passwordHistoryRepository.save(history);
        assertThat(passwordValidatorService.validatePasswordHistory(settings, "Previous-1", admin))
            .hasValueSatisfying(error -> assertThat(error.getErrorCode()).isEqualTo(ErrorCode.PASSWORD_HISTORY));
    }

    @Test
    void securitySettingsAreReadFromTheirRows() {
        var row = systemSettingRepository.findById(SystemSettingCode.PASS_MIN_LENGTH).orElseThrow();
        String original = row.getValue();
        row.setValue("12");
        systemSettingRepository.save(row);
        try {
            assertThat(systemSettingService.loadSecuritySettings().getPasswordValidation().getMinPasswordLength()).isEqualTo(12);
        } finally {
            row.setValue(original);
            systemSettingRepository.save(row);
        }
    }

    @Test
    void permissionsComeFromTheOrgRoleAndFromTheRoleInEachTeam() {
        UserRole viewer = new UserRole();
        viewer.setPermissions(Set.of(new UserPermission(Permission.TEAMS_VIEW)));
        UserRole editor = new UserRole();
        editor.setPermissions(Set.of(new UserPermission(Permission.APPLICATIONS_EDIT)));
        Team team = new Team();
        team.setId(7);

        UserAccount user = new UserAccount(userAccountRepository.findById(1).orElseThrow());
        user.setRole(viewer);
        TeamRole teamRole = new TeamRole(user, team);
        teamRole.setRole(editor);
        user.addTeamRole(teamRole);

        assertThat(user.hasPermission(Permission.TEAMS_VIEW)).isTrue();
        assertThat(user.hasPermission(Permission.APPLICATIONS_EDIT)).isFalse();
        assertThat(user.hasTeamPermission(7, Permission.APPLICATIONS_EDIT)).isTrue();
        assertThat(user.hasTeamPermission(8, Permission.APPLICATIONS_EDIT)).isFalse();
        assertThat(user.getAuthorities()).extracting(GrantedAuthority::getAuthority)
            .containsExactlyInAnyOrder(UserAccount.UI_USER_AUTHORITY, "teams:view");

        user.setInstanceId(5);
        assertThat(user.getAuthorities()).extracting(GrantedAuthority::getAuthority)
            .containsExactly(UserAccount.AGENT_AUTHORITY);
    }
}
