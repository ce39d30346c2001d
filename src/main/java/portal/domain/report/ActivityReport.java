/*
 * Pairs the per-event counts with one page of application activities and returns both exactly as
 * they were given.
 */
package portal.domain.report;

import java.util.List;

import org.springframework.data.domain.Page;

public class ActivityReport {
	private final List<ActivityCount> eventsCount;
	private final Page<ApplicationActivity> activities;

	public ActivityReport(List<ActivityCount> eventsCount, Page<ApplicationActivity> activities) {
		this.eventsCount = eventsCount;
		this.activities = activities;
	}

	public List<ActivityCount> getEventsCount() {
		return eventsCount;
	}

	public Page<ApplicationActivity> getActivities() {
		return activities;
	}
}
