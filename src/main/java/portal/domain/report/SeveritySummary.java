/*
 * Maps each severity to an event count in insertion order. add replaces the count of a severity
 * already present.
 */
package portal.domain.report;

import armrlang.api.core.ArmrSeverity;

import java.util.LinkedHashMap;
import java.util.Map;

public class SeveritySummary {

  public static final SeveritySummary EMPTY = new SeveritySummary();

  private final Map<ArmrSeverity, Long> severityCounts = new LinkedHashMap<>();

  public void add(ArmrSeverity severity, long count) {
    this.severityCounts.put(severity, count);
  }

  /**
   * Counts distinct severities, not events: two severities with counts 3 and 2 give 2 here and 5
   * from getTotalEvents.
   */
  public int getTotalSeverities() {
    return severityCounts.size();
  }

  public Map<ArmrSeverity, Long> getCounts() {
    return severityCounts;
  }
  
  public long getTotalEvents() {
    return severityCounts.values().stream().mapToLong(Long::longValue).sum();
  }

}
