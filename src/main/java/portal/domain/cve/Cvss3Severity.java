package portal.domain.cve;

public enum Cvss3Severity implements CvssSeverity {

    UNKNOWN(-1f, -1f),
    /**
     * NONE covers exactly 0 and LOW starts at 0.1, so a score of 0.05 falls into no band.
     */
    NONE(0f, 0f),
    LOW(0.1f, 3.9f),
    MEDIUM(4f, 6.9f),
    HIGH(7.0f, 8.9f),
    CRITICAL(9f, 10f);

    private final float low;
    private final float high;

    Cvss3Severity(float low, float high) {
        this.low = low;
        this.high = high;
    }

    @Override
    public boolean isCvss2() {
        return false;
    }

    @Override
    public boolean isCvss3() {
        return true;
    }

    /**
     * Get the appropriate CVSS severity rating for CVSS v3 for the given score
     * @param cvssScore CVSS score
     * @return the corresponding severity rating
     */
    public static CvssSeverity fromCvssScore(float cvssScore) {
        // The first range containing the score wins. Gaps such as 8.95, and scores above 10,
        // return UNKNOWN.
        for (var severity: Cvss3Severity.values()) {
            if (cvssScore >= severity.low && cvssScore <= severity.high) {
                return severity;
            }
        }
        return Cvss3Severity.UNKNOWN;
    }

}
