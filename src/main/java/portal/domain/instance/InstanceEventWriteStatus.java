package portal.domain.instance;

/**
 * Discrete indicators for various states of writing events to a file system.
 */
public enum InstanceEventWriteStatus {

    /** No writing has been requested. */
    NONE,
    /** Writing to file system in progress or successful. */
    OK,
    /** Writing is pending but cannot proceed until event delivery is restored. */
    AWAITING_DELIVERY,
    /** Writing action has failed for unspecified technical reasons. */
    FAILED,
    /** Writing status is unknown due to external circumstances. */
    UNKNOWN
}
