/*
 * Splits a signature authorization header into its algorithm, credential parts, signed header
 * names and signature, and throws SignatureException when a required part is missing. Only the
 * static fromAuthHeader builds instances, so every object holds a non-blank signature, a non-blank
 * signed-headers value and a credential with three slash-separated parts.
 */
package portal.domain.agent.auth;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import portal.core.exception.SignatureException;

/**
 * The parts of a signature authorization header:
 * {@code <algorithm> Credential=<keyId>/<yyyyMMdd>/<scope>, SignedHeaders=<h1>;<h2>, Signature=<hex>}.
 */
public class SignatureAuthHeaderElements {

    /**
     * Algorithm token exactly as written in the header, with its case unchanged.
     */
    private final String hashAlgo;
    private final String accessKeyId;
    private final String credentialDate;
    /**
     * Everything after the second slash of the credential, so a credential of k1/D/a/b gives key
     * k1, date D and scope a/b.
     */
    private final String credentialScope;
    /**
     * Lower-case, trimmed names with empty entries dropped, held in the unmodifiable list that
     * Stream.toList builds.
     */
    private final List<String> signedHeaders;
    private final String signature;

    private SignatureAuthHeaderElements(String hashAlgo, String accessKeyId, String credentialDate,
            String credentialScope, List<String> signedHeaders, String signature) {
        this.hashAlgo = hashAlgo;
        this.accessKeyId = accessKeyId;
        this.credentialDate = credentialDate;
        this.credentialScope = credentialScope;
        this.signedHeaders = signedHeaders;
        this.signature = signature;
    }

    public static SignatureAuthHeaderElements fromAuthHeader(String authHeader) throws SignatureException {
        // Splits once, on the first run of whitespace, into the algorithm and then all the
        // parameters; a null or one-word header gives fewer than two parts and is rejected.
        String[] algoAndParams = authHeader == null ? new String[0] : authHeader.trim().split("\\s+", 2);
        if (algoAndParams.length != 2) {
            throw new SignatureException("Invalid authorization header");
        }
        Map<String, String> params = new HashMap<>();
        // Parameters are comma-separated and their keys match ignoring case. A part without '=' is
        // ignored, a repeated key keeps its last value, and no value can hold a comma.
        for (String param : algoAndParams[1].split(",")) {
            String[] keyValue = param.trim().split("=", 2);
            if (keyValue.length == 2) {
                params.put(keyValue[0].trim().toLowerCase(Locale.ROOT), keyValue[1].trim());
            }
        }
        String credential = params.get("credential");
        String signedHeaders = params.get("signedheaders");
        String signature = params.get("signature");
        String[] credentialParts = credential == null ? new String[0] : credential.split("/", 3);
        if (credentialParts.length != 3 || signedHeaders == null || signedHeaders.isBlank()
                || signature == null || signature.isBlank()) {
            throw new SignatureException("Invalid authorization header");
        }
        List<String> headers = Arrays.stream(signedHeaders.split(";"))
                .map(header -> header.trim().toLowerCase(Locale.ROOT)).filter(header -> !header.isEmpty()).toList();
        return new SignatureAuthHeaderElements(algoAndParams[0], credentialParts[0], credentialParts[1],
                credentialParts[2], headers, signature);
    }

    public String getHashAlgo() {
        return hashAlgo;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getCredentialDate() {
        return credentialDate;
    }

    public String getCredentialScope() {
        return credentialScope;
    }

    public List<String> getSignedHeaders() {
        return signedHeaders;
    }

    public String getSignature() {
        return signature;
    }
}
