/*
 * Holds the optional search criteria bound from request parameters for event queries. Each
 * criterion is stored as null until set, and its getter wraps it in an Optional so query building
 * can skip unset criteria. Most list criteria have a singular setter and a plural setter; both
 * write the same field, and whichever runs last wins. Singular setters store an immutable
 * one-element list.
 */
package portal.domain.event;

import armrlang.api.core.ArmrSeverity;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.format.annotation.DateTimeFormat;

import portal.core.convert.ApplyNonTrimmingStringToCollectionConverter;
import portal.domain.AbstractDocumentFilter;
import portal.domain.rule.ruleswizard.RulesWizardType;

public class EventFilter extends AbstractDocumentFilter {

    /**
     * An offset is stored and exposed through getOffset, but none of the shown query or paging
     * code reads it.
     */
    private Integer offset;

    /**
     * Both bounds are parsed as ISO-8601 date-times with a zone.
     */
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private ZonedDateTime fromDateTime;
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private ZonedDateTime toDateTime;

    private List<ArmrSeverity> severities;
    private List<String> mods;
    private List<String> rules;
    private List<EventType> eventTypes;

    private List<String> armrModels;

    private List<RulesWizardType> ruleTypes;

    private Boolean isHttpRequest;
    private List<String> requestPaths;
    private List<String> requestMethods;

    private String outcome;

    /**
     * Replaces any list set earlier. A null argument produces a list containing one null element,
     * not an empty filter.
     */
    public void setSeverity(ArmrSeverity severity) {
        this.severities = Collections.singletonList(severity);
    }

    /**
     * An empty Optional means no severity restriction. An empty list is still present, so it is
     * passed through as a criterion.
     */
    public Optional<List<ArmrSeverity>> getSeverities() {
        return Optional.ofNullable(severities);
    }

    public void setSeverities(List<ArmrSeverity> severities) {
        this.severities = severities;
    }

    public Optional<Integer> getOffset() {
        return Optional.ofNullable(offset);
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public void setMod(String mod) {
        mods = Collections.singletonList(mod);
    }

    public Optional<List<String>> getMods() {
        return Optional.ofNullable(mods);
    }

    /**
     * Strings are bound with the custom converter named in the annotation; the singular setMod
     * receives the value unchanged.
     */
    @ApplyNonTrimmingStringToCollectionConverter
    public void setMods(List<String> mods) {
        this.mods = mods;
    }

    public void setRule(String rule) {
        this.rules = Collections.singletonList(rule);
    }

    public Optional<List<String>> getRules() {
        return Optional.ofNullable(rules);
    }

    @ApplyNonTrimmingStringToCollectionConverter
    public void setRules(List<String> rules) {
        this.rules = rules;
    }

    public Optional<ZonedDateTime> getFromDateTime() {
        return Optional.ofNullable(fromDateTime);
    }

    public void setFromDateTime(ZonedDateTime fromDateTime) {
        this.fromDateTime = fromDateTime;
    }

    public Optional<ZonedDateTime> getToDateTime() {
        return Optional.ofNullable(toDateTime);
    }

    public void setToDateTime(ZonedDateTime toDateTime) {
        this.toDateTime = toDateTime;
    }


    public void setEventType(EventType eventType) {
        this.eventTypes = Collections.singletonList(eventType);
    }

    public Optional<List<EventType>> getEventTypes() {
        return Optional.ofNullable(eventTypes);
    }

    public void setEventTypes(List<EventType> eventTypes) {
        this.eventTypes = eventTypes;
    }

    public void setArmrModel(String armrModel) {
        this.armrModels = Collections.singletonList(armrModel);
    }

    public Optional<List<String>> getArmrModels() {
        return Optional.ofNullable(armrModels);
    }

    public void setArmrModels(List<String> armrModels) {
        this.armrModels = armrModels;
    }

    /**
     * Outcome is a single value with no list form.
     */
    public Optional<String> getOutcome() {
        return Optional.ofNullable(outcome);
    }

    public void setOutcome(String outcome) {
        this.outcome = outcome;
    }

    public Optional<List<RulesWizardType>> getRuleTypes() {
        return Optional.ofNullable(ruleTypes);
    }

    public void setRuleType(RulesWizardType ruleType) {
        this.ruleTypes = Collections.singletonList(ruleType);
    }

    public void setRuleTypes(List<RulesWizardType> ruleTypes) {
        this.ruleTypes = ruleTypes;
    }

    /**
     * The Boolean is boxed so that unset can be told apart from an explicit false.
     */
    public Optional<Boolean> getIsHttpRequest() {
        return Optional.ofNullable(isHttpRequest);
    }

    public void setIsHttpRequest(Boolean isHttpRequest) {
        this.isHttpRequest = isHttpRequest;
    }

    public Optional<List<String>> getRequestPaths() {
        return Optional.ofNullable(requestPaths);
    }

    public void setRequestPath(String requestPath) {
        this.requestPaths = Collections.singletonList(requestPath);
    }

    public void setRequestPaths(List<String> requestPaths) {
        this.requestPaths = requestPaths;
    }

    public Optional<List<String>> getRequestMethods() {
        return Optional.ofNullable(requestMethods);
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethods = Collections.singletonList(requestMethod);
    }

    public void setRequestMethods(List<String> requestMethods) {
        this.requestMethods = requestMethods;
    }
}
