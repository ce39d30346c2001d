/*
 * JPA entity for the instance table, audited by Hibernate Envers, that records one instance's
 * container and optional application, its status and timing, its plugin and compatibility details,
 * its event-writing state and its discovery state. The container and application links load
 * lazily, and the named entity graphs below let InstanceRepository's finder methods fetch those
 * links, and their own links, in the same query. Most methods are plain accessors. setArmrVersions
 * derives the stored minimum and maximum from one comma-separated list, and the List overload of
 * setArmrModels joins its elements into one column. previousName and online are never stored; they
 * are set in memory and only written out in JSON.
 */
package portal.domain.instance;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.persistence.CascadeType;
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
import jakarta.persistence.NamedAttributeNode;
import jakarta.persistence.NamedEntityGraph;
import jakarta.persistence.NamedEntityGraphs;
import jakarta.persistence.NamedSubgraph;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.lang.module.ModuleDescriptor;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;

import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;

import portal.domain.BaseEntity;
import portal.domain.application.Application;
import portal.domain.container.Container;
import portal.domain.discovery.DiscoveryEnabled;

/**
 * Represents an instance running within a container, optionally assigned to an application.
 */
@Entity
@Audited
@Table(name = Instance.TABLE_NAME)
@NamedEntityGraphs({
        // The graph names are referenced as strings by InstanceRepository's @EntityGraph finders,
        // and the attribute names must match the field names container, application, policy,
        // rulesFile, team and platform, so renaming any of them means editing these strings. The
        // subgraph name containerWithPlatform is declared separately in each graph that uses it.
        @NamedEntityGraph(name = "instanceWithContainerAndPlatform",
            attributeNodes = {
                @NamedAttributeNode(value = "container", subgraph = "containerWithPlatform")
            },
            subgraphs = {
                @NamedSubgraph(name = "containerWithPlatform",
                    attributeNodes = @NamedAttributeNode("platform"))
            }),
        @NamedEntityGraph(name = "instanceWithContainerAndPlatformAndApplication",
            attributeNodes = {
                @NamedAttributeNode(value = "container", subgraph = "containerWithPlatform"),
                @NamedAttributeNode(value = "application")
            },
            subgraphs = {
                @NamedSubgraph(name = "containerWithPlatform",
                    attributeNodes = @NamedAttributeNode("platform"))
            }),
        @NamedEntityGraph(name = "instanceWithApplicationAndPolicyAndRulesFile",
            attributeNodes = {
                @NamedAttributeNode(value = "application", subgraph = "applicationWithPolicyAndRulesFile")
            },
            subgraphs = {
                @NamedSubgraph(name = "applicationWithPolicyAndRulesFile",
                    attributeNodes = @NamedAttributeNode(value = "policy", subgraph = "policyWithRulesFile")),
                @NamedSubgraph(name = "policyWithRulesFile",
                    attributeNodes = @NamedAttributeNode("rulesFile"))
            }),
        @NamedEntityGraph(name = "instanceWithApplicationAndTeam",
            attributeNodes = {
                @NamedAttributeNode(value = "application", subgraph = "applicationWithTeam")
            },
            subgraphs = {
                @NamedSubgraph(name = "applicationWithTeam",
                    attributeNodes = @NamedAttributeNode("team"))
            })
})
public class Instance extends BaseEntity<Integer> {

    // Fixed so that a serialized Instance can still be read after the class changes; changing the
    // value makes earlier serialized forms fail to deserialize.
    private static final long serialVersionUID = -8886393829601228779L;

    // These constants feed the @Table and @Column annotations below, but InstanceRepository's
    // native purge query writes the table and column names as literal SQL, so renaming a constant
    // does not update that query.
    public static final String TABLE_NAME = "instance";
    public static final String ID_COLUMN = "instance_id";
    public static final String CONTAINER_ID_COLUMN = "container_id";
    public static final String STATUS_CODE_COLUMN = "status_code";
    public static final String LAST_STATUS_CALL_DATE_COLUMN = "last_status_call_date";
    public static final String APPLICATION_PATH_COLUMN = "application_path";
    public static final String APPLICATION_ARGS_COLUMN = "application_args";
    public static final String APPLICATION_ID_COLUMN = "application_id";
    public static final String ALIAS_NAME_COLUMN = "alias_name";
    public static final String PLUGIN_VERSION_COLUMN = "plugin_version";
    public static final String ARMR_MIN_VERSION_COLUMN = "armr_min_version";
    public static final String ARMR_MAX_VERSION_COLUMN = "armr_max_version";
    public static final String ARMR_MODELS_COLUMN = "armr_models";
    public static final String EVENT_WRITE_STATUS_COLUMN = "event_write_status";
    public static final String LAST_EVENT_WRITE_DATE_COLUMN = "last_event_write_date";
    public static final String EVENT_BUFFER_SIZE_COLUMN = "event_buffer_size";
    public static final String DISCOVERY_ENABLED_COLUMN = "discovery_enabled";

    public static final String DISCOVERY_STATUS_COLUMN = "discovery_status";
    public static final String LATEST_DISCOVERY_TS_COLUMN = "latest_discovery_ts";

    /** The instances Id. */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "instance_seq_gen")
    @SequenceGenerator(name = "instance_seq_gen", sequenceName = "instance_id_seq", allocationSize = 1)
    @Column(name = ID_COLUMN)
    private Integer id;

    /** The container this instance belongs to. */
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinColumn(name = CONTAINER_ID_COLUMN)
    private Container container;

    /** The latest Status of the instance. */
    @Enumerated(EnumType.STRING)
    @Column(name = STATUS_CODE_COLUMN)
    private InstanceStatus status = InstanceStatus.UNASSIGNED;

    /** UTC timeStamp for the latest instance status call. */
    @Column(name = LAST_STATUS_CALL_DATE_COLUMN)
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssX")
    @NotAudited
    private ZonedDateTime lastStatusCallDate = ZonedDateTime.now();

    /** Any relevant application path. */
    @Column(name = APPLICATION_PATH_COLUMN)
    private String applicationPath;

    /** Arguments passed to the application at startup. */
    @Column(name = APPLICATION_ARGS_COLUMN)
    private String applicationArgs;

    /** Any associated application. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = APPLICATION_ID_COLUMN)
    private Application application;

    /** The instance's name. */
    private String name;

    /** The instance's former name, kept when the name changes; not persisted. */
    @Transient
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private String previousName;

    /** Additional alias to distinguish instances for UI only. */
    @Column(name = ALIAS_NAME_COLUMN)
    private String alias;

    /** The instances Audit plugin version. */
    @Column(name = PLUGIN_VERSION_COLUMN)
    private String pluginVersion;

    /** The instances product type. */
    @Column(name = "product_type")
    private String productType;

    /** Transient value for whether the instance is currently online. */
    @Transient
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private boolean online;

    /** Compatible with Armr version(s), stores only the minimum. */
    @Column(name = ARMR_MIN_VERSION_COLUMN)
    private String armrMinVersion;

    /** Compatible with Armr version(s), stores only the maximum. */
    @Column(name = ARMR_MAX_VERSION_COLUMN)
    private String armrMaxVersion;

    /** List of components identifiers, stored as comma-separated string. */
    @Column(name = ARMR_MODELS_COLUMN)
    private String armrModels;

    /** Current status of writing to a file. */
    @Enumerated(EnumType.STRING)
    @Column(name = EVENT_WRITE_STATUS_COLUMN)
    private InstanceEventWriteStatus eventWriteStatus = InstanceEventWriteStatus.UNKNOWN;

    /** When event file was last written. */
    @Column(name = LAST_EVENT_WRITE_DATE_COLUMN)
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssX")
    @NotAudited
    private ZonedDateTime lastEventWriteDate;

    /** The event buffer size. */
    @Column(name = EVENT_BUFFER_SIZE_COLUMN)
    @NotAudited
    private Integer eventBufferSize;

    // Has no @Column, so it maps to a column named after the field; InstanceRepository's purge
    // query only deletes rows where this column is '0', so setting it true keeps the row out of
    // that purge rather than removing it.
    private boolean deleted = false;

    /** Whether a service instance is enabled to be transferred to a discovery planner. */
    @Enumerated(EnumType.STRING)
    @Column(name = DISCOVERY_ENABLED_COLUMN)
    private DiscoveryEnabled discoveryEnabled = DiscoveryEnabled.INHERITED;

    /** The state of the instance within a discovery operation. */
    @Enumerated(EnumType.STRING)
    @Column(name = DISCOVERY_STATUS_COLUMN)
    private InstanceDiscoveryStatus discoveryStatus = InstanceDiscoveryStatus.NONE;

    // Audited, unlike the other timestamps here, and null until a value is set.
    @Column(name = LATEST_DISCOVERY_TS_COLUMN)
    private Long latestDiscoveryTimestamp;

    // JPA needs this no-argument constructor to build entities when loading rows; every field
    // starts at its initializer, including lastStatusCallDate at the current time, until loaded
    // values replace them.
    public Instance() {

    }

    // Sets only the id; every other field keeps its initializer default.
    public Instance(Integer instanceId) {

        this.id = instanceId;
    }

    // Subtracts epoch seconds, so a last call at 10:00:00 checked at 10:01:30 in the same zone
    // offset gives 90. A future date gives a negative value, and a null date, which the setter
    // allows, throws NullPointerException.
    public Long getLastStatusCallSecondsAgo() {

        return (ZonedDateTime.now().toEpochSecond() - lastStatusCallDate.toEpochSecond());
    }

    // Null until the entity is persisted, unless the id constructor set it; each insert takes the
    // next value of instance_id_seq, because allocationSize is 1.
    @Override
    public Integer getId() {

        return id;
    }

    public Container getContainer() {

        return container;
    }

    // The link cascades ALL operations, so persisting, merging or removing this Instance applies
    // the same operation to the Container.
    public void setContainer(Container container) {

        this.container = container;
    }

    // Starts as UNASSIGNED. InstanceRepository's bulk policy update can set RULES_UPDATE_PENDING
    // directly in the database without refreshing loaded entities, so an Instance already in
    // memory may hold an older value.
    public InstanceStatus getStatus() {

        return status;
    }

    public void setStatus(InstanceStatus status) {

        this.status = status;
    }

    // Initialised to the construction time; the JSON pattern writes whole seconds and an offset,
    // so fractional seconds are dropped. Not audited, so changes to it are left out of the audit
    // history.
    public ZonedDateTime getLastStatusCallDate() {

        return lastStatusCallDate;
    }

    public void setLastStatusCallDate(ZonedDateTime lastStatusCallDate) {

        this.lastStatusCallDate = lastStatusCallDate;
    }

    public String getApplicationPath() {

        return applicationPath;
    }

    public void setApplicationPath(String applicationPath) {

        this.applicationPath = applicationPath;
    }

    public String getApplicationArgs() {

        return applicationArgs;
    }

    public void setApplicationArgs(String applicationArgs) {

        this.applicationArgs = applicationArgs;
    }

    public Application getApplication() {

        return application;
    }

    // Has no cascade, so the Application must already be managed or persisted; only the
    // application_id foreign key changes on flush.
    public void setApplication(Application application) {

        this.application = application;
    }

    public String getName() {

        return name;
    }

    public void setName(String name) {

        this.name = name;
    }

    // Transient and READ_ONLY for JSON, so it is written in responses, ignored in request bodies,
    // and lost when the entity is reloaded.
    public String getPreviousName() {

        return previousName;
    }

    public void setPreviousName(String previousName) {

        this.previousName = previousName;
    }

    public String getAlias() {

        return alias;
    }

    public void setAlias(String alias) {

        this.alias = alias;
    }

    public String getPluginVersion() {

        return pluginVersion;
    }

    public void setPluginVersion(String pluginVersion) {

        this.pluginVersion = pluginVersion;
    }

    public String getProductType() {

        return productType;
    }

    public void setProductType(String productType) {

        this.productType = productType;
    }

    // Transient, so a freshly loaded Instance always reports false until something calls
    // setOnline; request bodies cannot set it.
    public boolean isOnline() {

        return online;
    }

    public void setOnline(boolean online) {

        this.online = online;
    }

    // Null or blank input leaves both fields unchanged. Otherwise the trimmed text is split on
    // commas with any surrounding spaces, each part is parsed as a module Version, and the
    // smallest and largest are stored as the text they were parsed from. For " 1.10, 1.2 ,1.9" the
    // parts are 1.10, 1.2 and 1.9, giving min 1.2 and max 1.10, whereas plain string comparison
    // would pick 1.9 as max.
    public void setArmrVersions(String armrVersions) {

        if (armrVersions != null && !armrVersions.isBlank()) {

            // split drops trailing empty parts, so "1.2," gives just "1.2", but a leading or inner
            // empty part such as ",1.2" stays in and makes Version.parse throw
            // IllegalArgumentException; input of only commas yields no parts and the get() calls
            // throw NoSuchElementException.
            String[] versions = armrVersions.trim().split("\\s*,\\s*");

            // Every part is parsed here before any assignment, so an unparsable part throws before
            // either field changes.
            armrMinVersion = Arrays.stream(versions)
                .map(ModuleDescriptor.Version::parse)
                .min(ModuleDescriptor.Version::compareTo)
                .get()
                .toString();

            armrMaxVersion = Arrays.stream(versions)
                .map(ModuleDescriptor.Version::parse)
                .max(ModuleDescriptor.Version::compareTo)
                .get()
                .toString();
        }
    }

    public String getArmrMinVersion() {

        return armrMinVersion;
    }

    // Stores the text as given, with no parsing or check against armrMaxVersion.
    public void setArmrMinVersion(String armrMinVersion) {

        this.armrMinVersion = armrMinVersion;
    }

    public String getArmrMaxVersion() {

        return armrMaxVersion;
    }

    public void setArmrMaxVersion(String armrMaxVersion) {

        this.armrMaxVersion = armrMaxVersion;
    }

    public String getArmrModels() {

        return armrModels;
    }

    // Unlike the List overload, a null here clears the stored value.
    public void setArmrModels(String armrModels) {

        this.armrModels = armrModels;
    }

    // Joins with a bare comma and no trimming, so ["a", "b "] becomes "a,b ". A null or empty list
    // leaves the previous value in place. A literal null argument matches both overloads and does
    // not compile without a cast.
    public void setArmrModels(List<String> armrModels) {

        if (armrModels != null && !armrModels.isEmpty()) {
            this.armrModels = String.join(",", armrModels);
        }
    }

    // Starts as UNKNOWN on a new entity.
    public InstanceEventWriteStatus getEventWriteStatus() {

        return eventWriteStatus;
    }

    public void setEventWriteStatus(InstanceEventWriteStatus eventWriteStatus) {

        this.eventWriteStatus = eventWriteStatus;
    }

    public ZonedDateTime getLastEventWriteDate() {

        return lastEventWriteDate;
    }

    // Not audited and null until set; shares the whole-second JSON pattern of lastStatusCallDate.
    public void setLastEventWriteDate(ZonedDateTime lastEventWriteDate) {

        this.lastEventWriteDate = lastEventWriteDate;
    }

    public Integer getEventBufferSize() {

        return eventBufferSize;
    }

    // Not audited, so changes to it do not appear in the audit history.
    public void setEventBufferSize(Integer eventBufferSize) {

        this.eventBufferSize = eventBufferSize;
    }

    public boolean isDeleted() {

        return deleted;
    }

    public void setDeleted(boolean deleted) {

        this.deleted = deleted;
    }

    // Starts as INHERITED and is stored by enum name, so renaming a constant breaks existing rows.
    public DiscoveryEnabled getDiscoveryEnabled() {

        return discoveryEnabled;
    }

    public void setDiscoveryEnabled(DiscoveryEnabled discoveryEnabled) {

        this.discoveryEnabled = discoveryEnabled;
    }

    // Starts as NONE and is stored by enum name, as with discoveryEnabled.
    public InstanceDiscoveryStatus getDiscoveryStatus() {

        return discoveryStatus;
    }

    public void setDiscoveryStatus(InstanceDiscoveryStatus discoveryStatus) {

        this.discoveryStatus = discoveryStatus;
    }

    // InstanceFilter's hasDiscoveryTimestamp option matches on whether this value is present.
    public Long getLatestDiscoveryTimestamp() {

        return latestDiscoveryTimestamp;
    }

    public void setLatestDiscoveryTimestamp(Long latestDiscoveryTimestamp) {

        this.latestDiscoveryTimestamp = latestDiscoveryTimestamp;
    }
}
