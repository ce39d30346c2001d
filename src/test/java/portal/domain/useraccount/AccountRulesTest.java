/*
 * Runs the password complexity check directly against two settings objects. In the rule-based one,
 * each unmet requirement is expected to add its own error code. In the regular-expression one, a
 * mismatch is expected to give PASSWORD_PATTERN alone.
 */
package portal.domain.useraccount;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import portal.ApiTestSupport;
import portal.core.exception.ErrorCode;
import portal.core.exception.ValidationError;
import portal.domain.systemsetting.PasswordValidation;
import portal.domain.systemsetting.PasswordValidationType;
import portal.domain.userpassword.PasswordValidatorService;

class AccountRulesTest extends ApiTestSupport {

    @Autowired
    private PasswordValidatorService passwordValidatorService;

    /**
     * Reduces the errors to their codes, so the assertions ignore messages, order and repeated
     * codes.
     */
    private static Set<ErrorCode> codes(Set<ValidationError> errors) {
        return errors.stream().map(ValidationError::getErrorCode).collect(Collectors.toSet());
    }

    @Test
    void passwordComplexityFollowsTheRulesOrTheRegularExpression() {
        PasswordValidation rules = new PasswordValidation(PasswordValidationType.RULES, 8, true, true, true, true);
        assertThat(codes(passwordValidatorService.validatePasswordComplexity(rules, "abc")))
            .containsExactlyInAnyOrder(ErrorCode.PASSWORD_LENGTH_MIN, ErrorCode.PASSWORD_UPPERCASE,
                ErrorCode.PASSWORD_NUMERIC, ErrorCode.PASSWORD_SPECIAL);
        // Eight characters with an upper case letter, a digit and a symbol, so a length equal to 8
        // is expected to pass.
        assertThat(passwordValidatorService.validatePasswordComplexity(rules, "Abcdef1!")).isEmpty();

        PasswordValidation regEx = new PasswordValidation(PasswordValidationType.REG_EX, 4, true, true, true, true);
        regEx.setPasswordRegEx("[a-z]+");
        // Only PASSWORD_PATTERN is expected although 'abc1' has no upper case letter, so in REG_EX
        // mode the rule flags are expected not to apply; 'abcd' below passes for the same reason.
        assertThat(codes(passwordValidatorService.validatePasswordComplexity(regEx, "abc1")))
            .containsExactly(ErrorCode.PASSWORD_PATTERN);
        assertThat(passwordValidatorService.validatePasswordComplexity(regEx, "abcd")).isEmpty();
    }
}
