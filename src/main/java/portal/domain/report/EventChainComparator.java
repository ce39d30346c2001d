/*
 * Sorts EventChain rows of an event report by one field per subclass. The base compare asks the
 * subclass hook for an ascending result and flips its sign when the comparator was built for
 * descending order. Each nested class picks one event field. Several of them put absent values
 * (null triggers or rule types, or empty request paths, methods and actions) ahead of present ones
 * in ascending order, so those rows end up last when descending. The only state is the direction
 * flag, fixed at construction.
 */
package portal.domain.report;

import armrlang.api.core.ArmrActionType;

import java.util.Comparator;

public abstract class EventChainComparator implements Comparator<EventChain> {

    /**
     * True keeps the hook's order; false reverses every result.
     */
    private final boolean asc;

    public EventChainComparator(boolean asc) {
        this.asc = asc;
    }

    @Override
    public int compare(EventChain p1, EventChain p2) {
        int result =  compareHook(p1, p2);
        // Negating reverses the order without touching the hook. For example, a hook result of 1
        // (p1 after p2) becomes -1 when descending, so p1 comes first.
        return asc ? result : (result * -1);
    }

    protected abstract int compareHook(EventChain p1, EventChain p2);

    public static class SeverityComparator extends EventChainComparator {

        public SeverityComparator(boolean asc) {
            super(asc);
        }

        @Override
        protected int compareHook(EventChain p1, EventChain p2) {
            // Arguments are swapped on purpose, so the ascending order puts the event whose
            // severity compares greater first; descending flips that back to the natural severity
            // order.
            return p2.getEvent().getSeverity().compareTo(p1.getEvent().getSeverity());
        }
    }

    public static class OccurrencesComparator extends EventChainComparator {

        public OccurrencesComparator(boolean asc) {
            super(asc);
        }

        @Override
        protected int compareHook(EventChain p1, EventChain p2) {
            // Counts are compared on their boxed values; a null count on p1 would throw here.
            return p1.getCount().compareTo(p2.getCount());
        }
    }
    public static class ModComparator extends EventChainComparator {

        public ModComparator(boolean asc) {
            super(asc);
        }

        @Override
        protected int compareHook(EventChain p1, EventChain p2) {
            return p1.getEvent().getMod().compareTo(p2.getEvent().getMod());
        }
    }

    public static class RuleComparator extends EventChainComparator {

        public RuleComparator(boolean asc) {
            super(asc);
        }

        @Override
        protected int compareHook(EventChain p1, EventChain p2) {
            return p1.getEvent().getRule().compareTo(p2.getEvent().getRule());
        }
    }

    public static class TriggeredDateComparator extends EventChainComparator {

        public TriggeredDateComparator(boolean asc) {
            super(asc);
        }

        @Override
        protected int compareHook(EventChain p1, EventChain p2) {
            return p1.getEvent().getTriggeredDate().compareTo(p2.getEvent().getTriggeredDate());
        }
    }

    @Deprecated
    public static class NodeIdComparator extends EventChainComparator {

        public NodeIdComparator(boolean asc) {
            super(asc);
        }

        @Override
        protected int compareHook(EventChain p1, EventChain p2) {
            // Integer.compare is used rather than subtraction, so node ids far apart still give
            // the right sign.
            return Integer.compare(p1.getEvent().getNodeId(), p2.getEvent().getNodeId());
        }
    }

    public static class TriggerComparator extends EventChainComparator {

        public TriggerComparator(boolean asc) {
            super(asc);
        }

        @Override
        protected int compareHook(EventChain p1, EventChain p2) {
            // Null triggers count as smaller than any string, and two nulls are equal. Ascending
            // puts them first and descending puts them last.
            return Comparator.nullsFirst(String::compareTo).compare(p1.getEvent().getTrigger(), p2.getEvent().getTrigger());
        }
    }

    public static class RuleTypeComparator extends EventChainComparator {

        public RuleTypeComparator(boolean asc) {
            super(asc);
        }

        @Override
        protected int compareHook(EventChain p1, EventChain p2) {
            // Reference equality returns 0 when both are null or the same object, and it does so
            // before any getSortOrder call.
            if (p1.getEvent().getRuleType() == p2.getEvent().getRuleType()) {
                return 0;
            }

            if (p1.getEvent().getRuleType() != null && p2.getEvent().getRuleType() != null) {
                // Rule types sort by their numeric sort order, not by name or declaration.
                return Integer.compare(p1.getEvent().getRuleType().getSortOrder(), p2.getEvent().getRuleType().getSortOrder());
            } else {
                // Exactly one side is null here, and the null side sorts first when ascending.
                return p1.getEvent().getRuleType() == null ? -1 : 1;
            }
        }
    }

    public static class RequestPathComparator extends EventChainComparator {

        public RequestPathComparator(boolean asc) {
            super(asc);
        }

        @Override
        protected int compareHook(EventChain p1, EventChain p2) {
            // Request paths are optional; two empty paths tie.
            if (p1.getEvent().getRequestPath().isEmpty() &&
                p2.getEvent().getRequestPath().isEmpty()) {
                return 0;
            }

            // The both-empty case has already returned, so equal emptiness here means both sides
            // hold a value and get() has something to return.
            if (p1.getEvent().getRequestPath().isEmpty() == p2.getEvent().getRequestPath().isEmpty()) {
                return p1.getEvent().getRequestPath().get().compareTo(p2.getEvent().getRequestPath().get());
            } else {
                // Exactly one path is empty, and the empty one sorts first when ascending. For
                // example, an empty path against one holding a value gives -1.
                return p1.getEvent().getRequestPath().isEmpty() ? -1 : 1;
            }
        }
    }

    public static class RequestMethodComparator extends EventChainComparator {

        public RequestMethodComparator(boolean asc) {
            super(asc);
        }

        @Override
        protected int compareHook(EventChain p1, EventChain p2) {
            if (p1.getEvent().getRequestMethod().isEmpty() &&
                p2.getEvent().getRequestMethod().isEmpty()) {
                return 0;
            }

            if (p1.getEvent().getRequestMethod().isEmpty() == p2.getEvent().getRequestMethod().isEmpty()) {
                // Same scheme as request paths: both present compares the method values, both
                // empty tie, and an empty one sorts first.
                return p1.getEvent().getRequestMethod().get().compareTo(p2.getEvent().getRequestMethod().get());
            } else {
                return p1.getEvent().getRequestMethod().isEmpty() ? -1 : 1;
            }
        }
    }

    public static class ActionComparator extends EventChainComparator {

        public ActionComparator(boolean asc) {
            super(asc);
        }

        @Override
        protected int compareHook(EventChain p1, EventChain p2) {
            if (p1.getEvent().getAction().isEmpty() &&
                p2.getEvent().getAction().isEmpty()) {
                return 0;
            }

            if (p1.getEvent().getAction().isEmpty() == p2.getEvent().getAction().isEmpty()) {
                // Actions are ordered by their string form, so the order is alphabetical by that
                // text rather than the type's own ordering.
                return p1.getEvent().getAction().get().toString().compareTo(p2.getEvent().getAction().get().toString());
            } else {
                return p1.getEvent().getAction().isEmpty() ? -1 : 1;
            }
        }
    }
}
