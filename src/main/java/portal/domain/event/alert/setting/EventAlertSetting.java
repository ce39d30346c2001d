/*
 * Holds one alert configuration per severity level, persisted as a row keyed by the severity's
 * enum name, with its delivery methods kept in a side table joined on that same severity column.
 * The service reads and updates these rows through the repository, and the controller exposes them
 * as JSON. The lastRun timestamp is left out of that JSON in both directions.
 */
package portal.domain.event.alert.setting;

import armrlang.api.core.ArmrSeverity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.NamedAttributeNode;
import jakarta.persistence.NamedEntityGraph;
import jakarta.persistence.NamedEntityGraphs;
import jakarta.persistence.Table;

import java.time.ZonedDateTime;
import java.util.Set;

/**
 * The repository's findAll and findById name this graph so the methods collection is loaded
 * together with each setting.
 */
@NamedEntityGraphs(
        @NamedEntityGraph(name = "eventAlertSettingWithMethods", attributeNodes = @NamedAttributeNode("methods"))
)
@Entity
@Table(name = "event_alert_settings")
public class EventAlertSetting {

    // The severity is the primary key, so there is at most one setting per severity. It is stored
    // as the constant's name rather than its ordinal, so reordering the enum leaves existing rows
    // intact.
    @Id
    @Enumerated(EnumType.STRING)
    private ArmrSeverity severity;

    private boolean enabled;

    private Integer threshold;

    @Column(name = "interval_in_minutes")
    private Integer intervalInMinutes;

    // Loaded eagerly from event_alert_settings_method, one row per method per severity; being a
    // Set, a method listed twice is kept once.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "event_alert_settings_method", joinColumns = @JoinColumn(name = "severity"))
    @Column(name = "method")
    @Enumerated(EnumType.STRING)
    private Set<EventAlertSettingMethod> methods;

    // Hidden from JSON, so clients never see it and a value sent in a request body is dropped.
    @Column(name = "last_run")
    @JsonIgnore
    private ZonedDateTime lastRun;

    public ArmrSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(ArmrSeverity severity) {
        this.severity = severity;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getThreshold() {
        return threshold;
    }

    public void setThreshold(Integer threshold) {
        this.threshold = threshold;
    }

    public Integer getIntervalInMinutes() {
        return intervalInMinutes;
    }

    public void setIntervalInMinutes(Integer intervalInMinutes) {
        this.intervalInMinutes = intervalInMinutes;
    }

    public Set<EventAlertSettingMethod> getMethods() {
        return methods;
    }

    public void setMethods(Set<EventAlertSettingMethod> methods) {
        this.methods = methods;
    }

    public ZonedDateTime getLastRun() {
        return lastRun;
    }

    public void setLastRun(ZonedDateTime lastRun) {
        this.lastRun = lastRun;
    }

    @Override
    public String toString() {
        return "EventAlertSetting{" +
                "severity=" + severity +
                ", enabled=" + enabled +
                ", interval=" + intervalInMinutes +
                ", threshold=" + threshold +
                ", methods=" + methods +
                '}';
    }

}
