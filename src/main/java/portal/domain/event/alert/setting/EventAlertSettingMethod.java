/*
 * Delivery channels a setting can select for its alerts.
 */
package portal.domain.event.alert.setting;

public enum EventAlertSettingMethod {
    EMAIL, WEBHOOK
}
