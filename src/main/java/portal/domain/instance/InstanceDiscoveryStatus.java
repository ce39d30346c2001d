/*
 * Discovery stages that Instance stores by constant name in its discovery_status column.
 */
package portal.domain.instance;

public enum InstanceDiscoveryStatus {
    NONE,
    ACTIVATED,
    DISCOVERY_COMPLETE,
    SENDING_COMPLETE,
    DISCOVERY_FAILED,
    SENDING_FAILED
}
