package portal.domain.userpassword;

import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Limit;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

import portal.core.exception.ErrorCode;
import portal.core.exception.ValidationError;
import portal.domain.systemsetting.PasswordValidation;
import portal.domain.systemsetting.PasswordValidationType;
import portal.domain.systemsetting.SecuritySettings;
import portal.domain.systemsetting.SystemSettingService;
import portal.domain.useraccount.UserAccount;

/**
 * Password rules from the security settings: complexity, reuse of previous passwords, expiration.
 */
@Service
public class PasswordValidatorService {

    private static final Logger LOG = LoggerFactory.getLogger(PasswordValidatorService.class);

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Autowired
    private PasswordHistoryRepository passwordHistoryRepository;

    @Autowired
    private SystemSettingService systemSettingService;

    /**
     * The minimum length always applies; then either the character class rules (RULES)
     * or the custom regular expression (REG_EX), which must match the whole password.
     *
     * @return the broken rules (a mutable set, empty when the password is valid)
     */
    public Set<ValidationError> validatePasswordComplexity(PasswordValidation validation, String password) {
        Set<ValidationError> errors = new HashSet<>();
        // A null password is treated as empty, so it fails the length and required-class rules
        // instead of throwing.
        String value = password != null ? password : "";
        Integer minLength = validation.getMinPasswordLength();
        // A null minimum disables the length rule. Example: a minimum of 8 and "abc" give
        // PASSWORD_LENGTH_MIN carrying 8.
        if (minLength != null && value.length() < minLength) {
            errors.add(new ValidationError(ErrorCode.PASSWORD_LENGTH_MIN, minLength));
        }
        // Any other type, null included, uses the character class rules.
        if (validation.getPasswordValidationType() == PasswordValidationType.REG_EX) {
            String regEx = validation.getPasswordRegEx();
            // A null or empty expression disables the pattern check.
            if (StringUtils.isNotEmpty(regEx) && !matchesRegEx(regEx, value)) {
                errors.add(new ValidationError(ErrorCode.PASSWORD_PATTERN, regEx));
            }
        } else {
            // The checks run on code points, and Character's tests are Unicode-aware, so a
            // non-ASCII upper-case letter or digit also satisfies these rules.
            checkRule(validation.getPasswordUppercaseRequired(), value, Character::isUpperCase,
                    ErrorCode.PASSWORD_UPPERCASE, errors);
            checkRule(validation.getPasswordLowercaseRequired(), value, Character::isLowerCase,
                    ErrorCode.PASSWORD_LOWERCASE, errors);
            checkRule(validation.getPasswordNumericRequired(), value, Character::isDigit,
                    ErrorCode.PASSWORD_NUMERIC, errors);
            checkRule(validation.getPasswordSpecialRequired(), value, PasswordValidatorService::isSpecial,
                    ErrorCode.PASSWORD_SPECIAL, errors);
        }
        return errors;
    }

    private static boolean isSpecial(int c) {
        // For example, "-" and "€" count as special, but a space does not.
        return !Character.isLetterOrDigit(c) && !Character.isWhitespace(c);
    }

    private void checkRule(Boolean required, String password, IntPredicate charRule, ErrorCode errorCode,
            Set<ValidationError> errors) {
        // A null flag counts as not required.
        if (Boolean.TRUE.equals(required) && password.codePoints().noneMatch(charRule)) {
            errors.add(new ValidationError(errorCode));
        }
    }

    private boolean matchesRegEx(String regEx, String password) {
        try {
            // matches() needs the whole password to match: "[a-z]+" rejects "abc1". The expression
            // is compiled on every call.
            return Pattern.compile(regEx).matcher(password).matches();
        } catch (PatternSyntaxException exception) {
            // An invalid expression fails every password rather than letting every password pass.
            LOG.warn("Invalid password regular expression '{}': {}", regEx, exception.getMessage());
            return false;
        }
    }

    /**
     * The new password must differ from the user's last N passwords (N = unique password history count),
     * the current one included.
     */
    public Optional<ValidationError> validatePasswordHistory(SecuritySettings settings, String password, UserAccount user) {
        Integer historyCount = settings.getUniquePasswordHistoryCount();
        // A null, zero or negative count disables the check. A null password always passes.
        if (historyCount == null || historyCount <= 0 || password == null) {
            return Optional.empty();
        }
        // The current password counts as one of the N, so only N-1 history rows are read. Example:
        // N=3 checks the current password plus the 2 newest history rows.
        boolean reused = matches(password, user.getPassword());
        // An unsaved user (null id) has no history rows, so only the current password is compared.
        if (!reused && historyCount > 1 && user.getId() != null) {
            reused = passwordHistoryRepository
                    .findByUserAccountIdOrderByIdDesc(user.getId(), Limit.of(historyCount - 1)).stream()
                    .anyMatch(history -> matches(password, history.getPassword()));
        }
        return reused ? Optional.of(new ValidationError(ErrorCode.PASSWORD_HISTORY, historyCount)) : Optional.empty();
    }

    private boolean matches(String password, String encodedPassword) {
        // A missing hash never matches, so it cannot count as reuse.
        if (encodedPassword == null) {
            return false;
        }
        try {
            return passwordEncoder.matches(password, encodedPassword);
        } catch (IllegalArgumentException exception) {
            // hash in a format the encoder does not know
            return false;
        }
    }

    /**
     * @return true if an expiration period (days) is set and the password is older than it
     */
    public boolean isPasswordExpired(SecuritySettings settings, UserAccount user) {
        Integer expirationPeriod = settings.getPasswordExpirationPeriod();
        if (expirationPeriod == null || expirationPeriod <= 0 || user.getPasswordCreationDate() == null) {
            return false;
        }
        // Expired from the exact instant creation + period is reached. Example: a 90-day period
        // created at day 0 expires at the same time of day on day 90.
        return !ZonedDateTime.now().isBefore(user.getPasswordCreationDate().plusDays(expirationPeriod));
    }

    /**
     * @return true if the password expires within the reminder period (days), or has already expired
     */
    public boolean isPasswordExpirationReminderNeeded(UserAccount user) {
        // Unlike isPasswordExpired, this method loads the settings itself on every call.
        SecuritySettings settings = systemSettingService.loadSecuritySettings();
        Integer expirationPeriod = settings.getPasswordExpirationPeriod();
        Integer reminderPeriod = settings.getPasswordExpirationReminderPeriod();
        if (expirationPeriod == null || expirationPeriod <= 0 || reminderPeriod == null || reminderPeriod <= 0
                || user.getPasswordCreationDate() == null) {
            return false;
        }
        // Example: expiration 90 and reminder 14 start the reminder at day 76. If reminder ≥
        // expiration, the start falls at or before creation, so this is always true.
        ZonedDateTime reminderStart = user.getPasswordCreationDate().plusDays(expirationPeriod - reminderPeriod);
        return !ZonedDateTime.now().isBefore(reminderStart);
    }

    /**
     * @return true if the stored password was encoded with an encoder other than the current default
     * (for the delegating encoder: no or another {id} prefix, or a weaker bcrypt strength)
     */
    public boolean isEncoderDeprecated(UserAccount user) {
        String encodedPassword = user.getPassword();
        try {
            // No stored password means there is nothing to upgrade.
            return encodedPassword != null && passwordEncoder.upgradeEncoding(encodedPassword);
        } catch (IllegalArgumentException exception) {
            // malformed hash: leave it to the normal authentication, which rejects it
            return false;
        }
    }
}
