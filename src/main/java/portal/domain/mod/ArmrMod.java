/*
 * JPA entity, audited by Hibernate Envers, holding a named, versioned mod with its content and a
 * link to its policy. Jackson serializes it through views: fields without their own view
 * annotation take the Detailed view set on the class, and the rest are tagged Restricted. Rule
 * summaries, their count and the duplicate flag are transient, so they are never stored and are
 * filled in by queries or callers after loading.
 */
package portal.domain.mod;

import armrlang.api.core.ArmrApp;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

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
import jakarta.persistence.Transient;

import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.envers.Audited;

import portal.domain.BaseEntity;
import portal.domain.Views;
import portal.domain.policy.Policy;
import portal.domain.rule.ArmrRuleSummary;

/**
 * The Armr Mod to be run.
 *
 * Armr Mods are the container of rules intended to be run subject to the specific set of rules in
 * the modification.
 *
 */
@Entity
@Audited
@Table(name = "armr_mod")
@JsonView(Views.Detailed.class)
public class ArmrMod extends BaseEntity<Integer> {

    private static final long serialVersionUID = 6870304061654686815L;

    /**
     * Ids come from the armr_mod_mod_id_seq sequence one value per insert, since allocationSize is
     * 1, and are stored in the mod_id column.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "mod_seq_gen")
    @SequenceGenerator(name = "mod_seq_gen", sequenceName = "armr_mod_mod_id_seq", allocationSize = 1)
    @Column(name = "mod_id")
    @JsonView(Views.Restricted.class)
    private Integer id;

    @JsonView(Views.Restricted.class)
    private String name;

    @JsonView(Views.Restricted.class)
    private String description;

    /**
     * Content carries no view of its own, so it is serialized only under the class-level Detailed
     * view.
     */
    private String content;

    @JsonView(Views.Restricted.class)
    private String version;

    /**
     * Both timestamps default to the moment of construction and are written as seconds with a zone
     * offset, where a zero offset ends in Z.
     */
    @Column(name = "creation_date")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssX")
    private ZonedDateTime creationDate = ZonedDateTime.now();

    @Column(name = "last_updated")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssX")
    @JsonView(Views.Restricted.class)
    private ZonedDateTime lastUpdated = ZonedDateTime.now();

    /**
     * READ_ONLY means Jackson writes these fields out but ignores them in request bodies.
     */
    @Transient
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private Set<ArmrRuleSummary> rules = new HashSet<>();

    /**
     * Kept apart from rules so a count can be reported without loading the summaries; addRule
     * updates both.
     */
    @Transient
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @JsonView(Views.Restricted.class)
    private Integer rulesCount = 0;

    /**
     * Soft-delete flag; the repository queries filter on deleted being false instead of expecting
     * rows to be removed.
     */
    private Boolean deleted = false;

    @JsonView(Views.Restricted.class)
    private Boolean enabled = true;

    /**
     * The policy is loaded together with the mod.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "policy_id")
    @JsonView(Views.Restricted.class)
    private Policy policy;

    @Transient
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @JsonView(Views.Restricted.class)
    private boolean duplicate = false;

    // Default constructor (required by JPA)
    public ArmrMod() {
    }

    public ArmrMod(String name) {
        this.name = name;
    }

    /**
     * Builds a mod from an app: the name and required version are stored as the toString of those
     * values, and the content is the string form of the whole app.
     */
    public ArmrMod(ArmrApp armrApp) {
        this.name = armrApp.getAppName().toString();
        this.content = armrApp.toString();
        this.version = armrApp.getRequiredVersion().toString();
    }

    /**
     * Copies only name, description, content, version and enabled, so the copy has no id or
     * policy, deleted false, zero rules and timestamps taken at the time of copying.
     */
    public ArmrMod(ArmrMod armrMod) {
        this(armrMod.name);
        this.description = armrMod.description;
        this.content = armrMod.content;
        this.version = armrMod.version;
        this.enabled = armrMod.enabled;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ZonedDateTime getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(ZonedDateTime creationDate) {
        this.creationDate = creationDate;
    }

    public ZonedDateTime getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(ZonedDateTime lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Set<ArmrRuleSummary> getRules() {
        return rules;
    }

    /**
     * Replaces the set but leaves rulesCount as it was.
     */
    public void setRules(Set<ArmrRuleSummary> rules) {
        this.rules = rules;
    }

    public Integer getRulesCount() {
        return rulesCount;
    }

    public void setRulesCount(Integer rulesCount) {
        this.rulesCount = rulesCount;
    }

    /**
     * Adds to the set and increments the count. For example, a mod loaded with rulesCount 3 and an
     * empty set reports 4 after one call. Adding a summary already in the set leaves the set
     * unchanged but still increments the count.
     */
    public void addRule(ArmrRuleSummary rule) {
        this.rules.add(rule);
        this.rulesCount++;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Policy getPolicy() {
        return policy;
    }

    public void setPolicy(Policy policy) {
        this.policy = policy;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }
}
