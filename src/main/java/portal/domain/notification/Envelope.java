/*
 * Persistent record of one notification delivered to one subscriber, with that subscriber's viewed
 * flag and the time the record last changed. Setting a notification or the viewed flag through the
 * setters restamps lastUpdated, and setting a notification also resets viewed to false. The named
 * graph lets repository queries load the notification, its user and the subscriber together.
 */
package portal.domain.notification;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedAttributeNode;
import jakarta.persistence.NamedEntityGraph;
import jakarta.persistence.NamedEntityGraphs;
import jakarta.persistence.NamedSubgraph;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.ZonedDateTime;

import portal.domain.BaseEntity;
import portal.domain.useraccount.UserAccount;

/**
 * Used by EnvelopeRepository so that a page of envelopes comes back with notification,
 * notification.user and subscriber filled in by the same query, not one extra load per row.
 */
@NamedEntityGraphs(
        @NamedEntityGraph(
                name = "envelopeWithNotificationAndSubscriber",
                attributeNodes = {
                        @NamedAttributeNode(value = "notification", subgraph = "notificationWithUser"),
                        @NamedAttributeNode(value = "subscriber")
                },
                subgraphs = {
                        @NamedSubgraph(name = "notificationWithUser", attributeNodes = {
                                @NamedAttributeNode("user")
                        })
                }
        )
)
@Entity
@Table(name = "envelope")
public class Envelope extends BaseEntity<Integer> {

    private static final long serialVersionUID = -4074245731126643883L;

    // allocationSize 1 makes Hibernate take each id straight from envelope_envelope_id_seq, so
    // stored ids are the values the sequence hands out; the repository's max-id and
    // id-greater-than queries compare them.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "envelope_seq_gen")
    @SequenceGenerator(name = "envelope_seq_gen", sequenceName = "envelope_envelope_id_seq",
            allocationSize = 1)
    @Column(name = "envelope_id")
    private Integer id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "notification_id")
    private Notification notification;

    // Eagerly loaded but left out of JSON, so responses do not include the subscriber account.
    @JsonIgnore
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "subscriber_id")
    private UserAccount subscriber;

    // Envelopes start unread, including those built by the no-argument constructor.
    private Boolean viewed = false;

    @Column(name = "last_updated")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssX")
    private ZonedDateTime lastUpdated;

    // Not stored in the database; it lives only on the object, and JSON writes it as an integer.
    @Transient
    @JsonFormat(shape = JsonFormat.Shape.NUMBER_INT)
    private Integer previousNotificationId;

    public Envelope() {}

    public Envelope(Notification notification, UserAccount user) {
        this.notification = notification;
        this.subscriber = user;
        this.viewed = false;
        this.lastUpdated = ZonedDateTime.now();
    }

    @Override
    public Integer getId() {
        return id;
    }

    public Notification getNotification() {
        return notification;
    }

    // Pointing the envelope at another notification marks it unread and stamps the current time.
    public void setNotification(Notification notification) {
        this.notification = notification;
        this.viewed = false;
        this.setLastUpdated(ZonedDateTime.now());
    }

    public UserAccount getSubscriber() {
        return subscriber;
    }

    public void setSubscriber(UserAccount subscriber) {
        this.subscriber = subscriber;
    }

    public Boolean getViewed() {
        return viewed;
    }

    // Stamps the time even when the flag is unchanged; EnvelopeService calls this only for
    // envelopes whose flag differs.
    public void setViewed(Boolean viewed) {
        this.viewed = viewed;
        this.setLastUpdated(ZonedDateTime.now());
    }

    public ZonedDateTime getLastUpdated() {
        return lastUpdated;
    }

    private void setLastUpdated(ZonedDateTime lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Integer getPreviousNotificationId() {
        return previousNotificationId;
    }

    public void setPreviousNotificationId(Integer previousNotificationId) {
        this.previousNotificationId = previousNotificationId;
    }
}
