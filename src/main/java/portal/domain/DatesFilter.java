/*
 * Base for request filters with an optional date range bound from ISO request parameters. The
 * getters wrap the nullable fields in Optional. Callers choose which of the two validations to
 * run, since neither runs by itself.
 */
package portal.domain;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Optional;

import org.springframework.format.annotation.DateTimeFormat;

import portal.core.exception.ErrorCode;
import portal.core.exception.ValidationError;
import portal.core.exception.ValidationException;

public abstract class DatesFilter {

    /**
     * ISO date format is yyyy-MM-dd; a value in any other format fails binding.
     */
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    private LocalDate fromDate;

    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    private LocalDate toDate;

    public DatesFilter() {
    }

    /**
     * Sets only the start date and leaves the end date open.
     */
    public DatesFilter(LocalDate fromDate) {
        this.fromDate = fromDate;
    }

    public Optional<LocalDate> getFromDate() {
        return Optional.ofNullable(fromDate);
    }

    public void setFromDate(LocalDate fromDate) {
        this.fromDate = fromDate;
    }

    public Optional<LocalDate> getToDate() {
        return Optional.ofNullable(toDate);
    }

    public void setToDate(LocalDate toDate) {
        this.toDate = toDate;
    }

    /**
     * fromDate is checked first, so when both dates are missing only fromDate is reported.
     */
    public void validateMandatoryDates() {
        if (fromDate == null) {
            throw new ValidationException(Collections.singleton(new ValidationError(ErrorCode.MISSING_DATE, "fromDate")));
        }
        if (toDate == null) {
            throw new ValidationException(Collections.singleton(new ValidationError(ErrorCode.MISSING_DATE, "toDate")));
        }
    }

    /**
     * Equal dates pass, and a missing date skips the check, so call validateMandatoryDates first
     * when both dates are required.
     */
    public void validateDatesOverlap() {
        if (fromDate != null && toDate != null && fromDate.isAfter(toDate)) {
            // The error is reported on toDate even though the two dates conflict.
            throw new ValidationException(Collections.singleton(new ValidationError(ErrorCode.DATES_OVERLAP, "toDate")));
        }
    }
}
