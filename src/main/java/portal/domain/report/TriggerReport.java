/*
 * Extends an event chain with a map of counts keyed by integer. The map is stored as passed and
 * returned directly.
 */
package portal.domain.report;

import java.util.Map;

import portal.domain.event.ElasticsearchEvent;

public class TriggerReport extends EventChain {

  final Map<Integer, Long> agentCountMap;

  public TriggerReport(
      ElasticsearchEvent triggerEvent,
      long count,
      Map<Integer, Long> agentCountMap) {
    super(triggerEvent, count);
    this.agentCountMap = agentCountMap;
  }

  public Map<Integer, Long> getAgentCountMap() {
    return agentCountMap;
  }
}
