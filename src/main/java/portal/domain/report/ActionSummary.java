/*
 * Collects event counts keyed by action name, keeping insertion order, and reports how many
 * distinct actions there are and the sum of their counts.
 */
package portal.domain.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActionSummary {
	public static final ActionSummary EMPTY = new ActionSummary();
	private final Map<String, Long> actionCounts = new LinkedHashMap<>();

	/**
	 * put replaces any earlier value, so add("login", 3) followed by add("login", 5) leaves 5, not
	 * 8.
	 */
	public void add(String action, long count) {
		actionCounts.put(action, count);
	}

	/**
	 * Counts distinct action names, not events.
	 */
	public int getTotalActions() {
		return actionCounts.size();
	}

	public Map<String, Long> getCounts() {
		return actionCounts;
	}

	/**
	 * For the counts {login=3, logout=5}, this returns 8.
	 */
	public long getTotalEvents() {
		return actionCounts.values().stream().mapToLong(Long::longValue).sum();
	}
}
