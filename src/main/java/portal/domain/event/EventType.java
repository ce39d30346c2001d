/*
 * Event kinds, each carrying a display label. toString and parse both work on that label, not on
 * the constant name.
 */
package portal.domain.event;

import java.util.EnumSet;
import java.util.Set;

public enum EventType {

    EXECUTE_RULE("Execute Rule"),
    LINK_RULE("Link Rule"),
    LOAD_RULE("Load Rule"),
    UNLINK_RULE("Unlink Rule"),
    UNLOAD_RULE("Unload Rule"),
    @Deprecated
    RELOAD_RULES("Reload Rules"),
    SYNTAX_ERROR("Syntax Error"),
    UNKNOWN("Unknown");

    private final String eventType;

    /**
     * Every constant except EXECUTE_RULE and UNKNOWN, including the deprecated RELOAD_RULES.
     */
    public static final Set<EventType> LIFECYCLE_EVENTS = EnumSet.of(LINK_RULE, LOAD_RULE, UNLINK_RULE, UNLOAD_RULE, RELOAD_RULES, SYNTAX_ERROR);

    EventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }

    @Override
    public String toString() {
        return eventType;
    }

    /**
     * The label match is exact and case-sensitive. Null or an unmatched label returns UNKNOWN
     * instead of throwing.
     */
    public static EventType parse(String eventType) {
        for (EventType e : EventType.values()) {
            if (e.eventType.equals(eventType)) {
                return e;
            }
        }
        return UNKNOWN;
    }
}
