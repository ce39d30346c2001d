/*
 * JPA entity for one constant key/value field of a webhook payload, stored in webhook_param. The
 * webhook_id column ties it to its webhook, and this side owns the relation that Webhook.params
 * maps by.
 */
package portal.domain.webhook;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import portal.domain.BaseEntity;

/**
 * A constant key/value pair added to every payload of its webhook.
 */
@Entity
@Table(name = "webhook_param")
public class WebhookParam extends BaseEntity<Integer> {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "webhook_param_seq_gen")
    @SequenceGenerator(name = "webhook_param_seq_gen", sequenceName = "webhook_param_webhook_param_id_seq", allocationSize = 1)
    @Column(name = "webhook_param_id")
    private Integer id;

    /**
     * Lazy and ignored by Jackson, so serializing a param neither loads its webhook nor recurses
     * back through Webhook.params.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "webhook_id")
    private Webhook webhook;

    @Column(name = "param_key")
    private String key;

    @Column(name = "param_value")
    private String value;

    public WebhookParam() {
    }

    /**
     * Sets the owning side directly, so a param built this way is saved with its webhook_id filled
     * in.
     */
    public WebhookParam(Webhook webhook, String key, String value) {
        this.webhook = webhook;
        this.key = key;
        this.value = value;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public Webhook getWebhook() {
        return webhook;
    }

    public void setWebhook(Webhook webhook) {
        this.webhook = webhook;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
