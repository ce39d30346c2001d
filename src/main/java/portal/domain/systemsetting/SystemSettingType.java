/*
 * Categories grouping stored setting rows; each service call reads one category.
 */
package portal.domain.systemsetting;

public enum SystemSettingType {
    MC_ADDRESS, SECURITY, EMAIL, LDAP, ELASTICSEARCH, AGENT, MIGRATION, SAML, ARMR
}
