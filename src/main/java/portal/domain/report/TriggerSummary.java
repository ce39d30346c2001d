/*
 * Holds trigger counts keyed by trigger name in insertion order, plus a total set separately
 * through setTotal. add replaces the count of a repeated name.
 */
package portal.domain.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class TriggerSummary {

  public static final TriggerSummary EMPTY = new TriggerSummary();

  private long total = 0;
  private Map<String, Long> triggerCounts = new LinkedHashMap<>();

  public void add(String triggerName, long count) {
    this.triggerCounts.put(triggerName, count);
  }

  public long getTotalTriggers() {
    return total;
  }

  public Map<String, Long> getCounts() {
    return triggerCounts;
  }

  public void setTotal(long total) {
    this.total = total;
  }
}
