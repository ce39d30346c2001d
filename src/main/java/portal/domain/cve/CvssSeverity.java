/*
 * Severity rating implemented by both the CVSS v2 and v3 enums.
 */
package portal.domain.cve;

public interface CvssSeverity {

    boolean isCvss2();

    boolean isCvss3();

}
