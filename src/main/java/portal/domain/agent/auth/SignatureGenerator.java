/*
 * Builds the expected signature of an agent request from the request itself, a secret key, an
 * algorithm name, the header names to sign and the request date. generateSignature first resolves
 * the algorithm. It then canonicalizes the headers, the query and the body, and hashes that form
 * into the string to sign. Last, it derives the key in two HMAC steps before the final HMAC. The
 * private helpers wrap every checked crypto or I/O failure in SignatureException.
 */
package portal.domain.agent.auth;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Component;

import portal.core.exception.SignatureException;

/**
 * Computes the signature of an agent request (HMAC request signing in the style of AWS SigV4):
 * <pre>
 * canonicalRequest = METHOD \n URI \n sortedQueryString \n name:value lines of the signed headers (sorted) \n
 *                    signed header names joined by ';' \n hex(hash(body))
 * stringToSign     = ALGORITHM \n requestDate (yyyyMMdd'T'HHmmss'Z') \n yyyyMMdd/scope \n hex(hash(canonicalRequest))
 * signingKey       = HMAC(HMAC(secretKey, yyyyMMdd), scope)
 * signature        = lowercase hex(HMAC(signingKey, stringToSign))
 * </pre>
 * Algorithms: HMAC-SHA256 (SHA-256 hashes) and HMAC-SHA512 (SHA-512). The request body is read from the
 * request's input stream, so the caller must pass a request whose body can be read again afterwards.
 */
@Component
public class SignatureGenerator {

    public String generateSignature(HttpServletRequest request, SignatureConfig signatureConfig, String secretKey,
            String hashAlgo, List<String> signedHeaders, Instant requestDate) throws SignatureException {
        // Resolving the algorithm first makes an unsupported name fail before the body is read.
        String[] algorithms = javaAlgorithms(hashAlgo);
        String macAlgorithm = algorithms[0];
        String digestAlgorithm = algorithms[1];

        // Sorting the lower-cased names fixes one order for both the header lines and the names
        // line, so host,X-Date and x-date,Host sign alike.
        List<String> headerNames = signedHeaders.stream().map(name -> name.toLowerCase(Locale.ROOT)).sorted().toList();
        StringBuilder canonicalHeaders = new StringBuilder();
        for (String name : headerNames) {
            String value = request.getHeader(name);
            if (value == null) {
                throw new SignatureException("Missing signed header: " + name);
            }
            // Values are trimmed and inner runs of whitespace collapse to one space, so '  a   b '
            // becomes 'a b'. Each line ends with a newline, which together with the join below
            // leaves an empty line before the names line.
            canonicalHeaders.append(name).append(':').append(value.trim().replaceAll("\\s+", " ")).append('\n');
        }
        String canonicalRequest = String.join("\n",
                request.getMethod(),
                request.getRequestURI(),
                canonicalQueryString(request.getQueryString()),
                canonicalHeaders.toString(),
                String.join(";", headerNames),
                hex(digest(digestAlgorithm, readBody(request))));

        // The credential day comes from requestDate, not from the header's credential date, so the
        // signature binds the UTC day of the request date.
        String credentialDate = SignatureDateTimeUtil.formatDate(requestDate);
        String stringToSign = String.join("\n",
                hashAlgo.toUpperCase(Locale.ROOT),
                SignatureDateTimeUtil.formatDateTime(requestDate),
                credentialDate + "/" + signatureConfig.getCredentialScope(),
                hex(digest(digestAlgorithm, canonicalRequest.getBytes(StandardCharsets.UTF_8))));

        // The secret, as UTF-8 bytes, keys the first HMAC over the credential day.
        byte[] dateKey = hmac(macAlgorithm, secretKey.getBytes(StandardCharsets.UTF_8), credentialDate);
        byte[] signingKey = hmac(macAlgorithm, dateKey, signatureConfig.getCredentialScope());
        return hex(hmac(macAlgorithm, signingKey, stringToSign));
    }

    /**
     * Matches the algorithm name ignoring case and returns the MAC name at index 0 and the digest
     * name at index 1.
     */
    private String[] javaAlgorithms(String hashAlgo) throws SignatureException {
        switch (hashAlgo.toUpperCase(Locale.ROOT)) {
            case "HMAC-SHA256": return new String[] {"HmacSHA256", "SHA-256"};
            case "HMAC-SHA512": return new String[] {"HmacSHA512", "SHA-512"};
            default: throw new SignatureException("Unsupported hashing algorithm: " + hashAlgo);
        }
    }

    private String canonicalQueryString(String queryString) {
        if (queryString == null || queryString.isEmpty()) {
            return "";
        }
        // Raw pairs are sorted as plain strings without decoding, and empty pairs are dropped:
        // b=2&a=1&& becomes a=1&b=2.
        return Arrays.stream(queryString.split("&")).filter(param -> !param.isEmpty()).sorted()
                .collect(Collectors.joining("&"));
    }

    private byte[] readBody(HttpServletRequest request) throws SignatureException {
        try {
            // Consumes the stream; an empty body hashes as zero bytes.
            return request.getInputStream().readAllBytes();
        } catch (IOException exception) {
            throw new SignatureException("Unable to read the request body");
        }
    }

    private byte[] digest(String algorithm, byte[] data) throws SignatureException {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (GeneralSecurityException exception) {
            throw new SignatureException("Unsupported hashing algorithm: " + algorithm);
        }
    }

    private byte[] hmac(String algorithm, byte[] key, String data) throws SignatureException {
        try {
            // A new Mac per call keeps Mac state from being shared across requests on this
            // singleton component.
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException exception) {
            throw new SignatureException("Unable to compute the signature");
        }
    }

    private String hex(byte[] bytes) {
        // HexFormat.of() gives lowercase digits with no separators, for example 0aff for the bytes
        // 0x0A and 0xFF.
        return HexFormat.of().formatHex(bytes);
    }
}
