/*
 * Maps one stored event document onto a Java object, with twelve @Order-annotated fields plus a
 * metadata map of custom fields. Jackson fills it through the setters, which turn severity and
 * event-type strings into typed values. The static name getters give other code the document field
 * names for queries. Each getter picks an entry by position from getFieldsNameSorted, and the
 * position used is the field's @Order value. The repository's query builder uses these names for
 * its date range, nodeId, severity, mod, rule, event-type and rule-type filters.
 */
package portal.domain.event;

import armrlang.api.core.ArmrActionType;
import armrlang.api.core.ArmrSeverity;
import armrlang.java.ArmrPrimitives;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.reflect.Field;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;

import portal.core.elasticsearch.AbstractElasticsearchDocument;
import portal.domain.rule.ruleswizard.RulesWizardType;

public class ElasticsearchEvent extends AbstractElasticsearchDocument {

	////////////////////// Ordered document fields //////////////////////
	@Order(0)
	private String id;
	/**
	 * The date range filter in buildBoolQuery targets this field, and getTriggeredDateName reads
	 * it at position 1.
	 */
	@Order(1)
	private ZonedDateTime triggeredDate;
	/**
	 * Events are limited to what a user may see by filtering on this field, with the unused id 0
	 * standing for no visible instances.
	 */
	@Order(2)
	private Integer nodeId;
	@Order(3)
	private ArmrSeverity severity;
	@Order(4)
	private String mod;
	@Order(5)
	private String rule;
	@Order(6)
	private EventType eventType;
	@Order(7)
	private String modVersion;
	@Order(8)
	private Integer eventVersion;
	@Order(9)
	private String trigger;
	@Order(10)
	private RulesWizardType ruleType;
	/**
	 * Stays 1 unless the document supplies a count.
	 */
	@Order(11)
	private Integer occurrences = 1;

	////////////////////// Fields present in metadata.* //////////////////////
	/** Metadata (aka custom fields) of the collected event */
	private ElasticsearchEventMetadata metadata;


	@Override
	public String toString() {
		// Lists the ordered fields except eventVersion, and leaves out metadata.
		StringBuilder sb = new StringBuilder(getClass().getSimpleName());
		sb.append("[id=").append(getId());
		sb.append(", triggeredDate=").append(getTriggeredDate());
		sb.append(", nodeId=").append(getNodeId());
		sb.append(", severity=").append(getSeverity());
		sb.append(", mod=").append(getMod());
		sb.append(", rule=").append(getRule());
		sb.append(", eventType=").append(getEventType());
		sb.append(", modVersion=").append(getModVersion());
		sb.append(", trigger=").append(getTrigger());
		sb.append(", ruleType=").append(getRuleType());
		sb.append(", occurrences=").append(getOccurrences());
		sb.append("]");
		return sb.toString();
	}

	// Getters & Setters
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return triggered date-time of the event.
	 */
	@JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssX")
	public ZonedDateTime getTriggeredDate() {
		return triggeredDate;
	}

	/**
	 * Incoming values are parsed with the same pattern the repository uses for range bounds. The
	 * getter's pattern controls how the date is written out, so the two formats differ.
	 */
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss.SSS Z")
	public void setTriggeredDate(ZonedDateTime triggeredDate) {
		this.triggeredDate = triggeredDate;
	}

	public Integer getNodeId() {
		return nodeId;
	}

	public void setNodeId(Integer nodeId) {
		this.nodeId = nodeId;
	}

	public ArmrSeverity getSeverity() {
		return severity;
	}

	/**
	 * Takes the raw string and lowercases it before building the constant, so "HIGH" and "high"
	 * give the same severity; null clears the field.
	 */
	public void setSeverity(String severityName) {
		this.severity = severityName != null ?
			ArmrSeverity.fromConstant(ArmrPrimitives.newArmrConstant(severityName.toLowerCase()))
			: null;
	}

	public String getMod() {
		return mod;
	}

	public void setMod(String mod) {
		this.mod = mod;
	}

	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}

	public ElasticsearchEventMetadata getMetadata() {
		return metadata;
	}

	public void setMetadata(ElasticsearchEventMetadata metadata) {
		this.metadata = metadata;
	}

	public EventType getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		// The field keeps only the parsed EventType, not the original string.
		this.eventType = EventType.parse(eventType);
	}

	public String getModVersion() {
		return modVersion;
	}

	public void setModVersion(String modVersion) {
		this.modVersion = modVersion;
	}

	public Integer getEventVersion() {
		return eventVersion;
	}

	public void setEventVersion(Integer eventVersion) {
		this.eventVersion = eventVersion;
	}

	public String getTrigger() {
		return trigger;
	}

	public void setTrigger(String trigger) {
		this.trigger = trigger;
	}

	public RulesWizardType getRuleType() {
		return ruleType;
	}

	public void setRuleType(RulesWizardType ruleType) {
		this.ruleType = ruleType;
	}

	public Optional<ArmrActionType> getAction() {
		// Read from the metadata "act" entry; empty when there is no metadata or the action is
		// unknown.
		return metadata != null ? metadata.getAction() : Optional.empty();
	}

	public Integer getOccurrences() {
		return occurrences;
	}

	public void setOccurrences(Integer occurrences) {
		this.occurrences = occurrences;
	}

	/**
	 * Kept out of serialized JSON, since the value is read from metadata rather than stored as its
	 * own field.
	 */
	@JsonIgnore
	public Optional<String> getRequestPath() {
		return metadata != null ? metadata.getRequestPath() : Optional.empty();
	}

	@JsonIgnore
	public Optional<String> getRequestMethod() {
		return metadata != null ? metadata.getRequestMethod() : Optional.empty();
	}

	public static String getTriggeredDateName() {
		// Index 1 matches the @Order(1) on triggeredDate; moving that annotation changes the name
		// every range query uses.
		return getFieldsNameSorted().get(1).getName();
	}

	private static List<Field> getFieldsNameSorted() {
		return getFieldsNameSorted(ElasticsearchEvent.class);
	}

	public static String getMessageName() {
		return "message";
	}

	public static String getNodeIdName() {
		// Index 2 matches nodeId's @Order(2).
		return getFieldsNameSorted().get(2).getName();
	}

	public static String getSeverityName() { return getFieldsNameSorted().get(3).getName(); }

	/**
	 * The ".keyword" suffix points terms queries at the exact-match subfield, e.g.
	 * "severity.keyword".
	 */
	public static String getSeverityNameAsKeyword() { return getSeverityName().concat(".keyword"); }

	public static String getModName() {
		return getFieldsNameSorted().get(4).getName();
	}

	public static String getModNameAsKeyword() { return getModName().concat(".keyword"); }

	public static String getRuleName() {
		return getFieldsNameSorted().get(5).getName();
	}

	public static String getRuleNameAsKeyword() {
		return getRuleName().concat(".keyword");
	}

	public static String getEventTypeName() { return getFieldsNameSorted().get(6).getName(); }

	public static String getEventTypeNameAsKeyword() { return getEventTypeName().concat(".keyword"); }

	public static String getModVersionName() { return getFieldsNameSorted().get(7).getName(); }

	public static String getEventVersionName() { return getFieldsNameSorted().get(8).getName(); }

	public static String getTriggerName() {
		return getFieldsNameSorted().get(9).getName();
	}

	public static String getTriggerNameAsKeyword() {
		return getTriggerName().concat(".keyword");
	}

	public static String getRuleTypeName() {
		// The repository queries this name without a keyword suffix, unlike the severity, mod,
		// rule and event-type filters.
		return getFieldsNameSorted().get(10).getName();
	}
}
