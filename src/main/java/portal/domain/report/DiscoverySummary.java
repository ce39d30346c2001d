/*
 * An immutable holder for a count of unique endpoints.
 */
package portal.domain.report;

public class DiscoverySummary {
	private final long uniqueEndpoints;

	public DiscoverySummary(long uniqueEndpoints) {
		this.uniqueEndpoints = uniqueEndpoints;
	}

	public long getUniqueEndpoints() {
		return uniqueEndpoints;
	}
}
