package portal.core.exception;

/**
 * An enumeration of a number of codes to pass on the body of a Response Entity object to the client.
 * The client may decide to take a particular action based on the context of a particular error Code.
 */
public enum ErrorCode {
    // Authentication error codes
    PASSWORD_INVALID, ACCOUNT_LOCKED,

    // Password complexity error codes
    PASSWORD_HISTORY, PASSWORD_LENGTH_MIN,
    /**
     * Clients act on these names. They appear in response bodies and, through toString(), in
     * exception messages, so renaming a constant changes what clients see.
     */
    PASSWORD_UPPERCASE, PASSWORD_LOWERCASE, PASSWORD_NUMERIC, PASSWORD_SPECIAL, PASSWORD_PATTERN,

    // Import user csv error codes
    CSV_TOO_MANY_RECORDS, CSV_UNKNOWN_FIELD,

    // Armr validation error codes
    INVALID_ARMR_FILE,

    // Attribute exists codes
    USERNAME_EXISTS, EMAIL_EXISTS,

    // Invalid LDAP configuration
    LDAP_CONFIGURATION, LDAP_SERVER_TIMEOUT,

    // Invalid Mail configuration
    MAIL_CONFIGURATION,

    // Date codes
    MISSING_DATE, DATES_OVERLAP,

    // Generic validation codes
    MANDATORY_FIELD, FIELD_FORMAT,

    // Sort parameter error
    UNKNOWN_SORT_PARAM,

    // duplicated Policy name
    DUPLICATED_POLICY,

    // Applications apply / detach error
    APPLICATIONS_APPLY_DETACH,

    // Incompatible parameters
    INCOMPATIBLE_PARAMETERS,

    // Mod error codes
    DUPLICATED_MOD, MODS_ENABLE_DISABLE,

    // Rule error codes
    RULES_ENABLE_DISABLE,

    // Invalid instance status
    INVALID_INSTANCE_STATUS,

    // Duplicated rule
    DUPLICATED_RULE,

    // Duplicated application
    DUPLICATED_APPLICATION,

    // ES Connection
    ES_UNAVAILABLE,

    // Token issue errors
    TOKEN_EXPIRED, TOKEN_INVALID, TOKEN_UNKNOWN,

    // Webhook Error
    WEBHOOK_ERROR,

    // Duplicated team
    DUPLICATED_TEAM,

    // Duplicated Saml Provider
    DUPLICATED_SAML_PROVIDER,

    // Invalid OrganisationId
    INVALID_ORG_ID,

    // Access Denied
    ACCESS_DENIED
}
