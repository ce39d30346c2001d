/*
 * Assignment and rule-sync states of an instance; ASSIGNED groups the three RULES_ states, leaving
 * out UNASSIGNED and DELETED.
 */
package portal.domain.instance;

import java.util.EnumSet;

public enum InstanceStatus {
    UNASSIGNED,
    @Deprecated
    RULES_OUT_OF_SYNC,
    RULES_UPDATE_PENDING,
    RULES_IN_SYNC,
    @Deprecated
    DELETED ;

    public static final EnumSet<InstanceStatus> ASSIGNED = EnumSet.of(
        RULES_OUT_OF_SYNC,
        RULES_UPDATE_PENDING,
        RULES_IN_SYNC);

}
