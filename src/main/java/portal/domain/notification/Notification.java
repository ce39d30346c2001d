/*
 * Maps a row of the notification table to a JPA entity holding a type, severity, numeric
 * reference, free-text data and an optional user account. It owns a list of Envelope entities that
 * point back to it through their notification field. The named entity graph lets queries load the
 * envelopes together with the notifications, and getUser turns the account into a display string
 * for callers.
 */
package portal.domain.notification;

import armrlang.api.core.ArmrSeverity;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.NamedAttributeNode;
import jakarta.persistence.NamedEntityGraph;
import jakarta.persistence.NamedEntityGraphs;
import jakarta.persistence.NamedSubgraph;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import portal.domain.BaseEntity;
import portal.domain.useraccount.UserAccount;

/**
 * When a query requests this graph by name, the envelopes collection is loaded in the same query
 * rather than on first access.
 */
@NamedEntityGraphs(
    @NamedEntityGraph(
        name = "notificationsWithSubscribers",
        attributeNodes = @NamedAttributeNode(value = "envelopes"),
        subgraphs = @NamedSubgraph(
            name = "envelopeWithSubscriber",
            attributeNodes = @NamedAttributeNode(value = "subscriber"))
    )
)
@Entity
@Table(name = "notification")
public class Notification extends BaseEntity<Integer> {

    private static final long serialVersionUID = -2980026854640524122L;

    // With an allocation size of 1, each insert takes the next value from notification_id_seq, so
    // ids follow the sequence with no client-side blocks.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "notification_seq_gen")
    @SequenceGenerator(name = "notification_seq_gen", sequenceName = "notification_id_seq", allocationSize = 1)
    @Column(name = "notification_id")
    private Integer id;

    // The type is stored by constant name, so renaming a NotificationType constant stops existing
    // rows from mapping back to it.
    @Enumerated(EnumType.STRING)
    @Column(name = "notification_type")
    private NotificationType type;

    // Set when the object is constructed; for loaded rows the column value replaces it. JSON
    // output has whole seconds plus a zone offset, so fractional seconds are dropped.
    @Column(name = "creation_date")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssX")
    private ZonedDateTime creationDate = ZonedDateTime.now();

    // Severity and reference have no setters; they are set only through the constructor or when a
    // row is loaded.
    @Enumerated(EnumType.STRING)
    private ArmrSeverity severity;

    private Integer reference;

    private String data;

    @OneToOne
    @JoinColumn(name = "user_account_id")
    private UserAccount user;

    // Because of cascade and orphan removal, removing an element from this list deletes that
    // envelope row on flush. The list is left out of JSON output.
    @OneToMany(mappedBy = "notification", cascade = CascadeType.ALL, orphanRemoval = true)
    @JsonIgnore
    private List<Envelope> envelopes = new ArrayList<>();

    public Notification() {
    }

    public Notification(NotificationType type, ArmrSeverity severity, Integer reference, String data, UserAccount user) {
        this.type = type;
        this.severity = severity;
        this.reference = reference;
        this.data = data;
        this.user = user;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public NotificationType getType() {
        return type;
    }

    public void setType(NotificationType type) {
        this.type = type;
    }

    public ZonedDateTime getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(ZonedDateTime creationDate) {
        this.creationDate = creationDate;
    }

    public ArmrSeverity getSeverity() {
        return severity;
    }

    public Integer getReference() {
        return reference;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    // Returns the managed list itself, so changes made through it are persisted.
    public List<Envelope> getEnvelopes() {
        return envelopes;
    }

    // Returns a name, not the account: "System" when no user is linked, otherwise the account's
    // display name.
    public String getUser() {
        if (user == null) {
            return "System";
        }

        return user.getDisplayName();
    }
}
