package portal.domain.systemsetting;

/**
 * USERS_PRECONFIGURED: SAML users must already exist in the portal.
 * USERS_CREATED: unknown SAML users are created on their first login, with a role resolved from the role mappings.
 */
public enum SamlUserProvisioningMode {
    USERS_PRECONFIGURED, USERS_CREATED
}
