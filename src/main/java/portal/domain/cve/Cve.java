package portal.domain.cve;

import java.util.Optional;

/**
 * Data about one CVE (Common Vulnerabilities and Exposures). Instances can have CVEs but we only hold the metadata here
 */
public class Cve {

    /**
     * Returned by getCvssScore when neither version has a score. It sits below every real score,
     * which start at 0.
     */
    static final float UNKNOWN_CVSS_SCORE = -1.0f;

    private final String name;
    /**
     * Both start empty rather than null, so callers can test isPresent without a null check unless
     * a setter is given null.
     */
    private Optional<Cvss> cvssV2 = Optional.empty();
    private Optional<Cvss> cvssV3 = Optional.empty();

    /**
     * Constructor
     *
     * @param name the name of the CVE
     */
    public Cve(String name) {
        this.name = name;
    }

    /**
     * Get the name of the CVE
     *
     * @return the name of the CVE
     */
    public String getName() {
        return name;
    }

    /**
     * Get the CVSS data for v2 of the CVSS standard
     *
     * @return the CVSS data for v2 of the CVSS standard
     */
    public Optional<Cvss> getCvssV2() {
        return cvssV2;
    }

    /**
     * Set the CVSS data for v2 of the CVSS standard
     *
     * @param cvssV2  the CVSS data for v2 of the CVSS standard
     */
    public void setCvssV2(Optional<Cvss> cvssV2) {
        this.cvssV2 = cvssV2;
    }

    /**
     * Get the CVSS data for v3 of the CVSS standard
     *
     * @return the CVSS data for v3 of the CVSS standard
     */
    public Optional<Cvss> getCvssV3() {
        return cvssV3;
    }

    /**
     * Set the CVSS data for v3 of the CVSS standard
     *
     * @param cvssV3 the CVSS data for v3 of the CVSS standard
     */
    public void setCvssV3(Optional<Cvss> cvssV3) {
        this.cvssV3 = cvssV3;
    }

    /**
     * Get the score for this CVE or -1 if no score has been found. If there is a cvssV3 score that is used or else
     * the cvssV2 score. Otherwise there is no score
     *
     * @return the score for this CVE or -1 if no score has been found
     */
    public float getCvssScore() {
        // A v3 score takes precedence when both exist. For example, v2 5.0 with v3 7.5 gives 7.5.
        if (cvssV3.isPresent()) {
            return cvssV3.get().score();
        } else if (cvssV2.isPresent()) {
            return cvssV2.get().score();
        } else {
            return UNKNOWN_CVSS_SCORE;
        }
    }

}
