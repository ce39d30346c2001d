/*
 * A JPA entity for one row of the application table. Hibernate Envers audits it, except for the
 * team link. Its Jackson annotations decide what appears in JSON. Fields that carry their own
 * Restricted view also appear in the restricted listing, while the rest fall under the class-level
 * Detailed view. The application key, policy and team objects are never serialized. Policy and
 * team appear only as the ids returned by getPolicyId and getTeamId, and null values are left out
 * of the output.
 */
package portal.domain.application;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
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
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;

import portal.domain.BaseEntity;
import portal.domain.Views;
import portal.domain.discovery.DiscoveryEnabled;
import portal.domain.policy.Policy;
import portal.domain.team.Team;

@Entity
@Table(name = "application")
@JsonView(Views.Detailed.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Audited
public class Application extends BaseEntity<Integer> {

    private static final long serialVersionUID = 7913746611369054632L;

    /**
     * Ids come from the application_application_id_seq sequence. With allocationSize 1, each
     * insert draws exactly one sequence value instead of reserving a block.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "application_seq_gen")
    @SequenceGenerator(name = "application_seq_gen", sequenceName = "application_application_id_seq", allocationSize = 1)
    @Column(name = "application_id")
    @JsonView(Views.Restricted.class)
    private Integer id;

    /**
     * Bean validation rejects a null name or one longer than 128 characters when the entity or
     * request is validated.
     */
    @NotNull
    @Size(max = 128)
    @Column(name = "name")
    @JsonView(Views.Restricted.class)
    private String name;

    @Column(name = "description")
    @JsonView(Views.Restricted.class)
    private String description;

    /**
     * The enum is stored by its constant name, so renaming a constant leaves existing rows
     * unreadable. Bean validation requires a value.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(name = "operating_system_code")
    @JsonView(Views.Restricted.class)
    private OperatingSystem operatingSystem;

    @Enumerated(EnumType.STRING)
    @Column(name = "database_code")
    @JsonView(Views.Restricted.class)
    private Database database;

    /**
     * The key is stored on the entity but kept out of JSON. The controller exposes it separately
     * through ApplicationKey.
     */
    @JsonIgnore
    @Column(name = "application_key")
    private String applicationKey;

    /**
     * New applications start with the key disabled. ApplicationRepository's key lookup only
     * returns rows where this flag is true.
     */
    @NotNull
    @Column(name = "app_key_enabled")
    private boolean appKeyEnabled = false;

    /**
     * This is a soft-delete flag with no explicit column mapping. The repository queries filter on
     * deleted = false, so setting it to true hides the row without removing it.
     */
    private Boolean deleted = Boolean.FALSE;

    /**
     * The policy is loaded eagerly with the application and hidden from JSON. Clients see only
     * getPolicyId.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "policy_id")
    @JsonIgnore
    private Policy policy;

    /**
     * A null value means no purge interval. findAllByDeletedFalseAndPurgeIntervalInHoursNotNull
     * selects only rows that have one.
     */
    @Column(name = "purge_interval_in_hours")
    @JsonView(Views.Restricted.class)
    private Integer purgeIntervalInHours;

    /**
     * Discovery is enabled by default for new instances.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "discovery_enabled")
    @JsonView(Views.Restricted.class)
    private DiscoveryEnabled discoveryEnabled = DiscoveryEnabled.ENABLED;

    /**
     * Team changes are excluded from the Envers audit history, and the team object is kept out of
     * JSON in favour of getTeamId.
     */
    @ManyToOne
    @JoinColumn(name = "team_id")
    @NotAudited
    @JsonIgnore
    private Team team;

    /**
     * No-argument constructor used by JPA and Jackson.
     */
    public Application() {
    }

    public Application(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Application(Integer id, String name, Policy policy) {
        this.id = id;
        this.name = name;
        this.policy = policy;
    }

    public Application(Integer id, String name, OperatingSystem operatingSystem, Database database) {
        this(id, name);
        this.operatingSystem = operatingSystem;
        this.database = database;
    }

    /**
     * Copies only the four user-editable fields from the request. The id, key, flags, policy and
     * team keep their defaults until set separately.
     */
    public Application(ApplicationRequest request) {
        this.name = request.getName();
        this.description = request.getDescription();
        this.operatingSystem = request.getOperatingSystem();
        this.database = request.getDatabase();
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public OperatingSystem getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(OperatingSystem operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public Database getDatabase() {
        return database;
    }

    public void setDatabase(Database database) {
        this.database = database;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    public boolean isAppKeyEnabled() {
        return appKeyEnabled;
    }

    public void setAppKeyEnabled(boolean appKeyEnabled) {
        this.appKeyEnabled = appKeyEnabled;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Returns null when no policy is linked; because of NON_NULL, the property is then omitted
     * from JSON.
     */
    @JsonView(Views.Restricted.class)
    public Integer getPolicyId() {
        if (policy != null) {
            return policy.getId();
        }
        return null;
    }

    public Policy getPolicy() {
        return policy;
    }

    public void setPolicy(Policy policy) {
        this.policy = policy;
    }

    public Integer getPurgeIntervalInHours() {
        return purgeIntervalInHours;
    }

    public void setPurgeIntervalInHours(Integer purgeIntervalInHours) {
        this.purgeIntervalInHours = purgeIntervalInHours;
    }

    public DiscoveryEnabled getDiscoveryEnabled() {
        return discoveryEnabled;
    }

    public void setDiscoveryEnabled(DiscoveryEnabled discoveryEnabled) {
        this.discoveryEnabled = discoveryEnabled;
    }

    public Team getTeam() {
        return team;
    }

    /**
     * Returns null when no team is linked, in which case the property is left out of JSON.
     */
    @JsonView(Views.Restricted.class)
    public Integer getTeamId() {
        if (team != null) {
            return team.getId();
        }
        return null;
    }

    public void setTeam(Team team) {
        this.team = team;
    }

    /**
     * Returns the text ", name=<name>", beginning with a comma separator.
     */
    @Override
    public String toStringHook() {
        return ", name=" + name;
    }
}
