package portal.domain.systemsetting;

/**
 * Whether ARMR mods pushed to an organization are applied, and if so whether they are created enabled or disabled.
 */
public enum ArmrPushPolicy {
    OFF, ON_ENABLED, ON_DISABLED
}
