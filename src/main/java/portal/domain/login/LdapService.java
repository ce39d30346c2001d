package portal.domain.login;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.stereotype.Service;

import portal.core.exception.ErrorCode;
import portal.core.exception.InvalidOperationException;
import portal.domain.systemsetting.LdapServerSettings;

@Service
public class LdapService {
    /**
     * Used only for failed connection tests.
     */
    private static final Logger LOG = LoggerFactory.getLogger(LdapService.class);

    // Required false since we support db auth by default and may not have an LDAP config.
    @Autowired(required = false)
    private LdapContextSource ldapContextSource;

    /**
     * Only the first configured URL is reported; null when no URLs are set.
     */
    public String getHost() {
        if (ldapContextSource.getUrls() != null) {
            return ldapContextSource.getUrls()[0];
        }

        return null;
    }

    /**
     * Test connection to LDAP server.
     * <p>
     * This is done by reconfiguring the bean temporarily to perform an anonymous bind.
     *
     * @param settings connection settings to test
     * @throws InvalidOperationException if unable to connect to LDAP server
     */
    public void testLdapSettings(LdapServerSettings settings) {
        // Only the first URL is captured, and only that URL is restored afterwards.
        LdapServerSettings original = copyLdapServerSettings();

        // Reconfigure the LdapContextSource bean to support ldap login pre-test
        prepareContext(true);

        try {
            // Goes after prepareContext(true) so the test runs with caching off and anonymous
            // read-only binding.
            configureLdapServer(settings);
            // Will throw a CommunicationException if it is not configured properly
            ldapContextSource.getReadOnlyContext();
        } catch (Exception e) {
            LOG.warn("Unable to connect to LDAP server", e);
            // Every failure, including a bad URL, is reported with the LDAP configuration error
            // code.
            throw new InvalidOperationException(ErrorCode.LDAP_CONFIGURATION, e.getMessage());
        } finally {
            // Return back to original LdapContextSource bean config after test, regardless if there was a fail
            configureLdapServer(original);
            // Runs after the URL is restored so afterPropertiesSet() rebuilds the context source
            // with the original URL and caching back on.
            prepareContext(false);
        }
    }

    /**
     * Reconfigure LdapContextSource bean to support LDAP login scenarios.
     * <p>
     * The {@link LdapContextSource#afterPropertiesSet()} is required for this
     * to correctly reconfigure the {@link LdapContextSource}.
     *
     * @param pretest setup the bean for a pre-test or normal operation
     */
    private void prepareContext(boolean pretest) {
        // A pre-test turns caching off and anonymous read-only on; normal operation reverses both.
        ldapContextSource.setCacheEnvironmentProperties(!pretest);
        ldapContextSource.setAnonymousReadOnly(pretest);
        // Without this call the changed flags are not applied to the context source.
        ldapContextSource.afterPropertiesSet();
    }

    /**
     * Holds the current first URL so testLdapSettings() can restore it.
     */
    private LdapServerSettings copyLdapServerSettings() {
        return new LdapServerSettings(getHost());
    }

    /**
     * Reconfigure the LdapContextSource bean with new settings.
     * <p>
     * Note: Caching is disabled during test based on the {@link LdapContextSource} implementation.
     * <p>
     * Note: The bean must be re-initialized after config change
     *
     * @param settings LDAP config to test
     */
    public void configureLdapServer(LdapServerSettings settings) {
        // disabling cache ensures next context request uses the most recent environment
        ldapContextSource.setCacheEnvironmentProperties(false);
        // Not re-initialised here; callers rely on prepareContext() or the disabled cache for the
        // new URL to take effect.
        ldapContextSource.setUrl(settings.getUrl());
    }
}
