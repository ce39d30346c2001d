/*
 * Adds an optional ChronoUnit for grouping results over time to the dates from DatesFilter, plus a
 * check that callers run when a unit is required.
 */
package portal.domain;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Optional;

import portal.core.exception.ErrorCode;
import portal.core.exception.ValidationError;
import portal.core.exception.ValidationException;

public abstract class TimeAggregatedFilter extends DatesFilter {
  private ChronoUnit unit;

  public TimeAggregatedFilter() {
  }

  public TimeAggregatedFilter(LocalDate fromDate) {
    super(fromDate);
  }

  public Optional<ChronoUnit> getUnit() {
    return Optional.ofNullable(this.unit);
  }

  public void setUnit(ChronoUnit unit) {
    this.unit = unit;
  }

  /**
   * The setter does not run this check. A request without a unit fails here with MANDATORY_FIELD
   * on "unit", rather than later during aggregation.
   */
  public void validateUnit() {
    if (getUnit().isEmpty()) {
      throw new ValidationException(Collections.singleton(new ValidationError(ErrorCode.MANDATORY_FIELD, "unit")));
    }
  }
}
