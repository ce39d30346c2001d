package portal.domain.cve;

public enum Cvss2Severity implements CvssSeverity {

    /**
     * UNKNOWN is listed first with range -1 to -1, so the sentinel score -1 matches it in the
     * loop.
     */
    UNKNOWN(-1f, -1f),
    LOW(0f, 3.9f),
    MEDIUM(4f, 6.9f),
    HIGH(7.0f, 10f);

    private final float low;
    private final float high;

    Cvss2Severity(float low, float high) {
        this.low = low;
        this.high = high;
    }

    @Override
    public boolean isCvss2() {
        return true;
    }

    @Override
    public boolean isCvss3() {
        return false;
    }

    /**
     * Get the appropriate CVSS severity rating for CVSS v2 for the given score
     *
     * @param cvssScore the CVSS score
     * @return the corresponding severity rating
     */
    public static CvssSeverity fromCvssScore(float cvssScore) {
        // The bands are closed ranges with gaps. A score such as 3.95 or anything above 10 matches
        // none and falls through to UNKNOWN.
        for (var severity: Cvss2Severity.values()) {
            if (cvssScore >= severity.low && cvssScore <= severity.high) {
                return severity;
            }
        }
        return Cvss2Severity.UNKNOWN;
    }

}
