/*
 * Holds the optional criteria for ApplicationRepositoryImpl.findByFilterAndDeletedFalse. Null or
 * empty search text and application ids switch those criteria off. Policy id and team ids are
 * returned as Optionals instead, and a team set that is present but empty is still applied.
 */
package portal.domain.application;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import portal.core.annotations.UnusedByUI;

@UnusedByUI
public class ApplicationFilter {

    private String fields;

    private String search;

    private Integer policyId;
    
    private Set<Integer> applicationIds;

    private Set<Integer> teamIds;

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    /**
     * True only for a non-null, non-empty string; the same rule applies to hasSearch and
     * hasApplicationIds.
     */
    public boolean hasFields() {
        return fields != null && !fields.isEmpty();
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public boolean hasSearch() {
        return search != null && !search.isEmpty();
    }

    public Optional<Integer> getPolicyId() {
        return Optional.ofNullable(policyId);
    }

    public void setPolicyId(Integer policyId) {
        this.policyId = policyId;
    }

    public Set<Integer> getApplicationIds() {
        return applicationIds;
    }

    public void setApplicationIds(Set<Integer> applicationIds) {
        this.applicationIds = applicationIds;
    }

    public boolean hasApplicationIds() {
        return applicationIds != null && !applicationIds.isEmpty();
    }

    public Optional<Set<Integer>> getTeamIds() {
        return Optional.ofNullable(teamIds);
    }

    /**
     * Replaces any earlier team set with an immutable single-element set. A later setTeamIds call
     * replaces it again.
     */
    public void setTeamId(Integer teamId) {
        this.teamIds = Collections.singleton(teamId);
    }

    public void setTeamIds(Set<Integer> teamIds) {
        this.teamIds = teamIds;
    }
}
