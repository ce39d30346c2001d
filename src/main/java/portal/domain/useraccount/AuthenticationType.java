/*
 * Lists the three ways a user account can be authenticated.
 */
package portal.domain.useraccount;

public enum AuthenticationType {
    DATABASE,
    LDAP,
    SAML
}
