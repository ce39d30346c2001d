package portal.domain.useraccount;

/**
 * The UI theme chosen by a user; null means the UI default.
 */
public enum UserTheme {
    /**
     * SYSTEM is an explicit choice, distinct from null.
     */
    LIGHT,
    DARK,
    SYSTEM
}
