/*
 * Authenticates a signed HTTP request. It reads the authorization and date headers, then checks
 * the request against the supplied SignatureConfig: the signed header list, the hash algorithm,
 * the date window and the credential scope. Only after those checks pass does it look up the
 * active access key and have SignatureGenerator recompute the signature for comparison. Each check
 * throws SignatureException on the first failure, so a bad request never reaches the key lookup or
 * the hashing. On success the caller receives the matching AccessKey.
 */
package portal.domain.agent.auth;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import portal.core.exception.SignatureException;
import portal.domain.accesskey.AccessKey;
import portal.domain.accesskey.AccessKeyService;

@Service
public class SignatureValidator {
    
    private static final Logger LOG = LoggerFactory.getLogger(SignatureValidator.class);

    @Autowired private AccessKeyService accessKeyService;
    @Autowired SignatureGenerator signatureGenerator;
    
    /**
     * Runs every check in sequence and returns the access key whose secret produced the matching
     * signature. The recomputed signature uses the signed header names and hash algorithm taken
     * from the client's own authorization header, which is why those two values are validated
     * against the config first.
     */
    public AccessKey validateSignature(HttpServletRequest request, SignatureConfig signatureConfig) throws SignatureException {
        LOG.debug("In SignatureValidator.validateSignature()");
        
        //parse auth header
        SignatureAuthHeaderElements authElements = SignatureAuthHeaderElements.fromAuthHeader(findHeader(request, signatureConfig.getAuthHeaderName()).get());
        // The date header name comes from the config; if that header is absent, parseDate throws
        // before any other check runs.
        Instant requestDate = parseDate(request, signatureConfig.getDateHeaderName());
        String hostHeader = parseHostHeader(request);
        
        //validate auth header
        validateRequiredSignedHeaders(authElements.getSignedHeaders(), signatureConfig.getRequiredSignedHeaders());
        validateHashAlgorithm(authElements.getHashAlgo(), signatureConfig.getSupportedHashAlgorithms());
        // The credential date inside the authorization header is parsed separately, so that
        // validateDates can require it to fall on the same day as the request date.
        validateDates(requestDate, SignatureDateTimeUtil.parseDateString(authElements.getCredentialDate()), signatureConfig.getClockSkewInSecs());        
        validateHost(request.getRemoteHost(), hostHeader);
        validateCredentialScope(signatureConfig.getCredentialScope(), authElements.getCredentialScope());
        
        //retrieve access key
        AccessKey accessKey = accessKeyService.findActiveAccessKey(authElements.getAccessKeyId()).
                orElseThrow(() -> new SignatureException("Access key not found"));
        
        //generate signature
        String calculatedSignature = signatureGenerator.generateSignature(request, signatureConfig, accessKey.getSecretKey(),
                authElements.getHashAlgo(), authElements.getSignedHeaders(), requestDate);
        
        //validate signature
        validateSignature(calculatedSignature, authElements.getSignature());
        
        return accessKey;
    }
    
    /**
     * Converts the named header to an Instant through SignatureDateTimeUtil, and fails with
     * "Missing header: <name>" when no header matches.
     */
    private Instant parseDate(HttpServletRequest request, String header) throws SignatureException {
        return SignatureDateTimeUtil.parseDateTimeString(findHeader(request, header)
                .orElseThrow(() -> new SignatureException("Missing header: " + header)));
    }    
    
    /**
     * Returns null rather than throwing when the request carries no Host header.
     */
    public String parseHostHeader(HttpServletRequest request) throws SignatureException {    
        return findHeader(request, "Host").orElse(null);
    }
    
    /**
     * Header names are matched case-insensitively, with underscores in the incoming name read as
     * hyphens, so an incoming "X_Date" matches a configured "X-Date". The first match wins, and
     * the result is empty when nothing matches.
     */
    private Optional<String> findHeader(HttpServletRequest request, String headerName) throws NoSuchElementException {
        return Collections.list(request.getHeaderNames()).stream()
            .filter(header -> header.replace('_', '-').equalsIgnoreCase(headerName)).findFirst()
                .map(header -> request.getHeader(header));
    }
    
    /**
     * Each required header must appear in the signed list, compared case-insensitively. For
     * example, required [host, x-date] against signed [Host] fails with "Required headers not
     * signed: x-date". An empty required list always passes.
     */
    private void validateRequiredSignedHeaders(List<String> signedHeaders, List<String> requiredSignedHeaders) throws SignatureException {
        List<String> missingHeaders = requiredSignedHeaders.stream()
                .filter(h -> signedHeaders.stream().noneMatch(h2 -> h2.equalsIgnoreCase(h)))
                .toList();
        if (missingHeaders.size() > 0) {
            throw new SignatureException("Required headers not signed: " + String.join(",", missingHeaders));
        }
    }
    
    /**
     * Only the client value is upper-cased before the lookup, so a supported list entry matches
     * only if it is written in upper case: "sha256" becomes "SHA256".
     */
    private void validateHashAlgorithm(String hashAlgo, List<String> supportedAlgorithms) throws SignatureException {
        if (!supportedAlgorithms.contains(hashAlgo.toUpperCase())) {
            throw new SignatureException("Provided hashing algorithm should be one of: " +
                    String.join(",", supportedAlgorithms));
        }        
    }    
    
    /**
     * The request date must share a day with the credential date and lie within clockSkew seconds
     * of the current time. With a skew of 300 and a current time of 12:00:00, dates from 11:55:00
     * to 12:05:00 pass. Both ends are accepted because isBefore and isAfter are strict.
     */
    private void validateDates(Instant dateTimeHeader, Instant credentialDate, int clockSkew) throws SignatureException {
        if (!SignatureDateTimeUtil.isSameDay(dateTimeHeader, credentialDate)) {
            throw new SignatureException("The request date and credential date do not match");
        }
        
        Instant now = Instant.now();
        if (dateTimeHeader.isBefore(now.minusSeconds(clockSkew)) || dateTimeHeader.isAfter(now.plusSeconds(clockSkew))) {
            throw new SignatureException("Request date is not within the accepted time interval");
        }
    }

    private void validateHost(String address, String hostHeader) throws SignatureException {
    }    
    
    /**
     * The comparison is exact and case-sensitive, and the scope from the client header is the
     * value dereferenced here.
     */
    private void validateCredentialScope(String expectedCredentialScope, String actualCredentialScope) throws SignatureException {
        if (!actualCredentialScope.equals(expectedCredentialScope)) {
            throw new SignatureException("Invalid credentials");
        }
    }

    /**
     * MessageDigest.isEqual compares the two UTF-8 byte arrays without stopping at the first
     * differing byte, so the time taken does not show how much of a guessed signature was correct.
     */
    private void validateSignature(String calculatedSignature, String signature) throws SignatureException {
        if (!MessageDigest.isEqual(calculatedSignature.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) {
            throw new SignatureException("The signatures do not match");
        }
        LOG.debug("validateSignature() SUCCESS");
    }
}
