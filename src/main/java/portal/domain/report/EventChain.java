/*
 * Pairs a chain's newest matching event with the number of matching events in that chain. The
 * report repository builds one per chain bucket, then sorts the list with its comparators before
 * slicing out the page.
 */
package portal.domain.report;

import portal.domain.event.ElasticsearchEvent;

public class EventChain {
    private final ElasticsearchEvent event;

    // The number of times this event has occurred
    private final Long count;

    /**
     * The count passed in is the chain bucket's doc count, the number of matching events in the
     * chain rather than in one event. Because it arrives as a primitive, it is boxed here and is
     * never null.
     */
    public EventChain(final ElasticsearchEvent event, final long count) {
        this.event = event;
        this.count = count;
    }

    public ElasticsearchEvent getEvent() {
        return event;
    }

    public Long getCount() {
        return count;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append("[event=").append(getEvent());
        sb.append(", count=").append(getCount());
        sb.append("]");

        return sb.toString();
    }
}
