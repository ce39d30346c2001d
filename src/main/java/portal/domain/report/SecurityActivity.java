/*
 * Carries the figures that ReportService.getSecurityActivity fills in: total events, alert count,
 * lifecycle error count and a severity summary.
 */
package portal.domain.report;

public class SecurityActivity {

  private long totalEvents;
  private long eventsAlerts;
  private int agentErrors;

  /**
   * Starts as an empty summary, so getSeverities returns a non-null value before setSeverities is
   * called.
   */
  private SeveritySummary severities = new SeveritySummary();

  public long getTotalEvents() {
    return totalEvents;
  }

  public long getEventsAlerts() {
    return eventsAlerts;
  }

  public void setEventsAlerts(long eventsAlerts) {
    this.eventsAlerts = eventsAlerts;
  }

  public int getAgentErrors() {
    return agentErrors;
  }

  public void setAgentErrors(int agentErrors) {
    this.agentErrors = agentErrors;
  }

  public SeveritySummary getSeverities() {
    return severities;
  }

  public void setSeverities(SeveritySummary severitySummary) {
    severities = severitySummary;
  }

  public void setTotalEvents(long totalEvents) {
    this.totalEvents = totalEvents;
  }
}
