/*
 * Holds the fixed settings of the agent signing scheme: the header names, the headers every
 * signature must cover, the accepted algorithms, a clock skew in seconds, and the credential scope
 * that SignatureGenerator uses in both the string to sign and the signing key.
 */
package portal.domain.agent.auth;

import java.util.List;

/**
 * Parameters of the agent request signing scheme (see {@link SignatureGenerator}).
 */
public class SignatureConfig {

    private final String authHeaderName;
    private final String dateHeaderName;
    private final List<String> requiredSignedHeaders;
    private final List<String> supportedHashAlgorithms;
    private final int clockSkewInSecs;
    private final String credentialScope;

    public SignatureConfig(String authHeaderName, String dateHeaderName, List<String> requiredSignedHeaders,
            List<String> supportedHashAlgorithms, int clockSkewInSecs, String credentialScope) {
        this.authHeaderName = authHeaderName;
        this.dateHeaderName = dateHeaderName;
        // List.copyOf takes an unmodifiable copy and throws NullPointerException on a null list or
        // a null element.
        this.requiredSignedHeaders = List.copyOf(requiredSignedHeaders);
        // Upper-cased with the default locale into an unmodifiable list, so lookups must use
        // upper-case names such as HMAC-SHA256.
        this.supportedHashAlgorithms = supportedHashAlgorithms.stream().map(String::toUpperCase).toList();
        this.clockSkewInSecs = clockSkewInSecs;
        this.credentialScope = credentialScope;
    }

    public String getAuthHeaderName() {
        return authHeaderName;
    }

    public String getDateHeaderName() {
        return dateHeaderName;
    }

    public List<String> getRequiredSignedHeaders() {
        return requiredSignedHeaders;
    }

    /**
     * @return the accepted algorithm names, upper case
     */
    public List<String> getSupportedHashAlgorithms() {
        return supportedHashAlgorithms;
    }

    public int getClockSkewInSecs() {
        return clockSkewInSecs;
    }

    public String getCredentialScope() {
        return credentialScope;
    }
}
