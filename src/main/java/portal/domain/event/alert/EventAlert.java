/*
 * Persisted record of one alert raised for an instance: which mod and rule fired, its action and
 * severity, how many times it occurred, and the time window it covers. The alert service builds
 * alerts through the full constructor, and they are read back as JSON. The two dates are written
 * in the pattern held by ISO_DATE_FORMAT, and action and severity appear only under the restricted
 * view. toURI turns an alert into a link to a server's event search, reusing the same pattern for
 * the window bounds.
 */
package portal.domain.event.alert;

import armrlang.api.core.ArmrActionType;
import armrlang.api.core.ArmrSeverity;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonView;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.net.URISyntaxException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.http.client.utils.URIBuilder;

import portal.domain.BaseEntity;
import portal.domain.Views;
import portal.domain.instance.Instance;

@Entity
@Table(name = "event_alert")
public class EventAlert extends BaseEntity<Integer> {

    /**
     * Seconds precision with a zone offset: X prints Z for a zero offset, otherwise the offset
     * such as +02 or +0530. JSON output and toURI share it, so both render dates the same way.
     */
    private static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX";

    /**
     * Values come from the named database sequence one at a time, because allocationSize is 1.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "event_alert_seq_gen")
    @SequenceGenerator(name = "event_alert_seq_gen", sequenceName = "event_alert_event_alert_id_seq", allocationSize = 1)
    @Column(name = "event_alert_id")
    private Integer id;

    @ManyToOne
    @JoinColumn(name = "instance_id")
    private Instance instance;

    @Column(name = "event_alert_start")
    @JsonFormat(pattern = ISO_DATE_FORMAT)
    private ZonedDateTime startDate;

    @Column(name = "event_alert_end")
    @JsonFormat(pattern = ISO_DATE_FORMAT)
    private ZonedDateTime endDate;

    /**
     * Action and severity are stored by enum constant name, so renaming a constant changes which
     * stored rows match it.
     */
    @JsonView(Views.Restricted.class)
    @Enumerated(EnumType.STRING)
    private ArmrActionType action;

    @JsonView(Views.Restricted.class)
    @Enumerated(EnumType.STRING)
    private ArmrSeverity severity;

    @Column(name = "mod")
    private String mod;
    @Column(name = "rule")
    private String rule;
    @Column(name = "occurrences")
    private int occurrences;

    /**
     * No-argument constructor needed by JPA to load rows.
     */
    public EventAlert() {

    }

    /**
     * Takes every field but the id, which the sequence assigns on save.
     */
    public EventAlert(final Instance instance, final String mod, final String rule,
               final ArmrActionType action, final ArmrSeverity severity, final ZonedDateTime startDate,
               final ZonedDateTime endDate, final int occurrences) {
        this.instance = instance;
        this.startDate = startDate;
        this.endDate = endDate;
        this.action = action;
        this.severity = severity;
        this.mod = mod;
        this.rule = rule;
        this.occurrences = occurrences;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Instance getInstance() {
        return instance;
    }

    public void setInstance(final Instance instance) {
        this.instance = instance;
    }

    public ZonedDateTime getStartDate() {
        return startDate;
    }

    public void setStartDate(final ZonedDateTime startDate) {
        this.startDate = startDate;
    }

    public ZonedDateTime getEndDate() {
        return endDate;
    }

    public void setEndDate(final ZonedDateTime endDate) {
        this.endDate = endDate;
    }

    public String getMod() {
        return mod;
    }

    public void setMod(final String mod) {
        this.mod = mod;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(final String rule) {
        this.rule = rule;
    }

    public ArmrActionType getAction() {
        return action;
    }

    public void setAction(final ArmrActionType action) {
        this.action = action;
    }

    public ArmrSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(final ArmrSeverity severity) {
        this.severity = severity;
    }

    public int getOccurrences() {
        return occurrences;
    }

    public void setOccurrences(final int occurrences) {
        this.occurrences = occurrences;
    }

    /**
     * Builds the search link for this alert: server, then /events/search, with mod, rule,
     * fromDateTime and toDateTime as query parameters encoded by URIBuilder. server is joined by
     * plain concatenation, so a trailing slash on it yields a double slash. startDate and endDate
     * are formatted directly and must both be set.
     */
    public String toURI(String server) throws URISyntaxException {
        final URIBuilder uriBuilder = new URIBuilder(server + "/events/search");
        uriBuilder.addParameter("mod", mod);
        uriBuilder.addParameter("rule", rule);
        uriBuilder.addParameter(
                "fromDateTime",
                startDate.format(DateTimeFormatter.ofPattern(ISO_DATE_FORMAT)));
        uriBuilder.addParameter(
                "toDateTime",
                endDate.format(DateTimeFormatter.ofPattern(ISO_DATE_FORMAT)));

        return uriBuilder.build().toString();
    }
}
