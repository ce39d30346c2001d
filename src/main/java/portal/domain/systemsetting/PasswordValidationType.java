package portal.domain.systemsetting;

/**
 * How password complexity is checked: by the individual rules (minimum length and required character classes),
 * or by the custom regular expression (together with the minimum length).
 */
public enum PasswordValidationType {
    RULES, REG_EX
}
