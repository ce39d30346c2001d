/*
 * Adds optional application, user and severity criteria to the date filter. The getters wrap null
 * fields in Optional, so an unset criterion reads as empty instead of null.
 */
package portal.domain.report;

import armrlang.api.core.ArmrSeverity;

import java.util.EnumSet;
import java.util.Optional;

import portal.domain.DatesFilter;

public class ActivityReportFilter extends DatesFilter {
	private Integer applicationId;
	private Integer userId;
	/**
	 * A null set gives an empty Optional, while an empty EnumSet gives a present Optional that
	 * holds no severities.
	 */
	private EnumSet<ArmrSeverity> severities;

	public Optional<Integer> getApplicationId() {
		return Optional.ofNullable(applicationId);
	}

	public void setApplicationId(Integer applicationId) {
		this.applicationId = applicationId;
	}

	public Optional<Integer> getUserId() {
		return Optional.ofNullable(userId);
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Optional<EnumSet<ArmrSeverity>> getSeverities() {
		return Optional.ofNullable(severities);
	}

	public void setSeverities(EnumSet<ArmrSeverity> severities) {
		this.severities = severities;
	}
}
