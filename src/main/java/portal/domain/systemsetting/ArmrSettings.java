package portal.domain.systemsetting;

public record ArmrSettings(ArmrPushPolicy armrPushPolicy) {
}
