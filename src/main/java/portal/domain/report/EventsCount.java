/*
 * Carries per-bucket event counts for a reporting period as a JSON response. The date range and
 * time unit are copied from an EventFilter when the object is built and cannot change afterwards.
 * The count map is filled in later through its setter.
 */
package portal.domain.report;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import portal.domain.event.EventFilter;

public class EventsCount {
    
    /**
     * Jackson writes both dates as plain year-month-day strings without a time part.
     */
    @JsonFormat(pattern="yyyy-MM-dd")
    private final LocalDate fromDate;
    
    @JsonFormat(pattern="yyyy-MM-dd")
    private final LocalDate toDate;
    
    private final ChronoUnit unit;
    
    /**
     * Maps a bucket label to its event count. It stays null until setEventCountMap is called, so
     * serializing earlier yields a null map.
     */
    private Map<String, Long> eventCountMap;
    
    public EventsCount(EventFilter eventFilter) {
        // Expects the filter to carry a from date, a to date and a unit; each value is unwrapped
        // with get() without a presence check.
        this.fromDate = eventFilter.getFromDate().get();
        this.toDate = eventFilter.getToDate().get();
        this.unit = eventFilter.getUnit().get();
    }
    
    public Map<String, Long> getEventCountMap() {
        return eventCountMap;
    }

    public void setEventCountMap(Map<String, Long> eventCountMap) {
        this.eventCountMap = eventCountMap;
    }

    @Override
    public String toString() {
        return "EventsCount{" +
               "fromDate=" + fromDate +
               ", toDate=" + toDate +
               ", unit=" + unit +
               ", eventCountMap=" + eventCountMap +
               '}';
    }
}
