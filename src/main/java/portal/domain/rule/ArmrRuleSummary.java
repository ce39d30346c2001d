/*
 * A JPA entity, audited by Envers and mapped to table armr_rule, that holds a rule's summary: its
 * name, model, wizard type, action, severity, timestamps, owning mod and the deleted and enabled
 * flags. Instances are built either from a parsed rule, which fills only name, model and wizard
 * type, or by copying another summary's descriptive fields. Jackson serializes the fields tagged
 * Restricted under that view, while any field with no view of its own falls back to the
 * class-level Detailed view.
 */
package portal.domain.rule;

import armrlang.api.core.ArmrActionType;
import armrlang.api.core.ArmrRule;
import armrlang.api.core.ArmrRuleType;
import armrlang.api.core.ArmrSeverity;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonView;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.ZonedDateTime;

import org.hibernate.envers.Audited;

import portal.domain.BaseEntity;
import portal.domain.Views;
import portal.domain.mod.ArmrMod;
import portal.domain.rule.ruleswizard.RulesWizardType;

@Entity
@Audited
@Table(name = "armr_rule")
@JsonView(Views.Detailed.class)
public class ArmrRuleSummary extends BaseEntity<Integer> {

    private static final long serialVersionUID = -8449813329263939917L;

    /**
     * Ids come from the sequence armr_rule_rule_id_seq, and allocationSize 1 makes each insert
     * take exactly one value from it instead of caching a block.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "armr_rule_seq_gen")
    @SequenceGenerator(name = "armr_rule_seq_gen", sequenceName = "armr_rule_rule_id_seq", allocationSize = 1)
    @Column(name = "rule_id")
    @JsonView(Views.Restricted.class)
    private Integer id;

    @JsonView(Views.Restricted.class)
    private String name;

    /**
     * Holds the name of the parsed rule's type (see the parsed-rule constructor), and isPatch
     * tests it.
     */
    @JsonView(Views.Restricted.class)
    private String model;

    /**
     * Enums are stored by constant name, so renaming a constant leaves existing rows unreadable.
     */
    @Column(name = "rule_type")
    @JsonView(Views.Restricted.class)
    @Enumerated(value = EnumType.STRING)
    private RulesWizardType ruleType;

    @Column(name = "action")
    @JsonView(Views.Restricted.class)
    @Enumerated(value = EnumType.STRING)
    private ArmrActionType actionType;

    @JsonView(Views.Restricted.class)
    @Enumerated(value = EnumType.STRING)
    private ArmrSeverity severity;

    /**
     * Defaults to the moment the object is built. The pattern writes whole seconds with an offset,
     * e.g. 2020-01-01T10:00:00Z for UTC.
     */
    @Column(name = "creation_date")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssX")
    @JsonView(Views.Restricted.class)
    private ZonedDateTime creationDate = ZonedDateTime.now();

    @Column(name = "last_updated")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssX")
    @JsonView(Views.Restricted.class)
    private ZonedDateTime lastUpdated = ZonedDateTime.now();

    /**
     * Loaded eagerly through the mod_id column. RuleController's post-filter reads mod.policy on
     * every summary.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "mod_id")
    @JsonView(Views.Restricted.class)
    private ArmrMod mod;
    /**
     * Defaults to false. With no view of its own, it is written only under the class-level
     * Detailed view.
     */
    private Boolean deleted = false;

    @JsonView(Views.Restricted.class)
    private Boolean enabled = true;

    public ArmrRuleSummary() {
    }

    /**
     * Expects a non-null parsed rule with a name and a type. Action, severity and mod stay null
     * until set.
     */
    public ArmrRuleSummary(ArmrRule parsedRule, RulesWizardType ruleType) {
        this.name = parsedRule.getRuleName().toString();
        this.model = parsedRule.getRuleType().getName().toString();
        this.ruleType = ruleType;
    }

    /**
     * Copies only the descriptive fields. The id stays null, so saving the copy inserts a new row;
     * both dates reset to now, mod is unset and deleted falls back to false.
     */
    public ArmrRuleSummary(ArmrRuleSummary rule) {
        this.name = rule.name;
        this.model = rule.model;
        this.ruleType = rule.ruleType;
        this.actionType = rule.actionType;
        this.severity = rule.severity;
        this.enabled = rule.enabled;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public RulesWizardType getRuleType() {
        return ruleType;
    }

    public void setRuleType(RulesWizardType ruleType) {
        this.ruleType = ruleType;
    }

    public ArmrActionType getActionType() {
        return actionType;
    }

    public void setActionType(ArmrActionType actionType) {
        this.actionType = actionType;
    }

    public ArmrSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(ArmrSeverity severity) {
        this.severity = severity;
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

    public ArmrMod getMod() {
        return mod;
    }

    public void setMod(ArmrMod mod) {
        this.mod = mod;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Compares the model text to PATCH, ignoring case, so "patch" or "Patch" both give true. A
     * null model gives false.
     */
    public boolean isPatch() {
        return ArmrRuleType.PATCH.toString().equalsIgnoreCase(this.model);
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
