/*
 * Immutable pairing of a numeric CVSS score with its severity rating.
 */
package portal.domain.cve;

public record Cvss(float score, CvssSeverity severity) {
}
