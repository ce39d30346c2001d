/*
 * JPA entity for a webhook target. It holds the URL, the names of the payload fields for title and
 * body, an enabled flag, an optional application and its constant params. WebhookParam's webhook
 * field owns the params relation, and every operation cascades from the webhook to its params. The
 * named entity graph webhookWithParams lets a query fetch the params together with the webhook
 * instead of lazily.
 */
package portal.domain.webhook;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedAttributeNode;
import jakarta.persistence.NamedEntityGraph;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import portal.domain.BaseEntity;
import portal.domain.application.Application;

/**
 * A URL that receives event alerts as JSON: titleKey and bodyKey name the fields holding the alert title and body,
 * and each param adds a constant field. A webhook without application is global.
 */
@Entity
@Table(name = "webhook")
@NamedEntityGraph(name = "webhookWithParams", attributeNodes = @NamedAttributeNode("params"))
public class Webhook extends BaseEntity<Integer> {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "webhook_seq_gen")
    @SequenceGenerator(name = "webhook_seq_gen", sequenceName = "webhook_webhook_id_seq", allocationSize = 1)
    @Column(name = "webhook_id")
    private Integer id;

    private String url;

    @Column(name = "title_key")
    private String titleKey;

    @Column(name = "body_key")
    private String bodyKey;

    /**
     * Boxed, so a database null is possible. New instances start enabled, and isEnabled reads a
     * null as disabled.
     */
    private Boolean enabled = Boolean.TRUE;

    /**
     * A ManyToOne is fetched eagerly by default in JPA, so the application loads with the webhook.
     */
    @ManyToOne
    @JoinColumn(name = "application_id")
    private Application application;

    // no orphanRemoval: WebhookService deletes the old params by query, then assigns a new list
    @OneToMany(mappedBy = "webhook", cascade = CascadeType.ALL)
    private List<WebhookParam> params = new ArrayList<>();

    public Webhook() {
    }

    /**
     * Leaves enabled at TRUE and params empty. Params are attached separately.
     */
    public Webhook(String url, Application application, String titleKey, String bodyKey) {
        this.url = url;
        this.application = application;
        this.titleKey = titleKey;
        this.bodyKey = bodyKey;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public void setTitleKey(String titleKey) {
        this.titleKey = titleKey;
    }

    public String getBodyKey() {
        return bodyKey;
    }

    public void setBodyKey(String bodyKey) {
        this.bodyKey = bodyKey;
    }

    /**
     * Null-safe: a stored null reads as false.
     */
    public boolean isEnabled() {
        return Boolean.TRUE.equals(enabled);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public List<WebhookParam> getParams() {
        return params;
    }

    /**
     * Only replaces the list reference. Each WebhookParam must also point back to this webhook,
     * because the param's webhook column is the owning side that gets written.
     */
    public void setParams(List<WebhookParam> params) {
        this.params = params;
    }

    @Override
    public String toStringHook() {
        // Adds only the URL to the base toString text, so printing a webhook never touches the
        // params collection, which is lazy by default.
        return ", url=" + url;
    }
}
